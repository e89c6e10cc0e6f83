/*
 * Stand-in for br.tiagohm.markdownview.MarkdownView (shows support messages written in markdown):
 * the library is not served by the Maven registry, so this is a WebView that turns the markdown
 * into HTML with org.commonmark (served) and shows it.
 */
package br.tiagohm.markdownview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownView extends WebView {

    public MarkdownView(Context context) {
        super(context);
    }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadMarkdown(String text) {
        String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(text == null ? "" : text));
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
