package com.lanravo.android.shellgame.example;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravo.Lanravo;
import com.lanravo.LanravoActivity;

import java.math.BigDecimal;

/**
 * The example game: a tap counter. Outside a match it opens the SDK; during a match (the SDK starts
 * this activity with START_MATCH_INTENT_EXTRA) each tap scores a point, and the match ends by
 * reporting the score or by aborting.
 */
public class ExampleGameActivity extends LanravoActivity {

    /**
     * The count lives only in this instance. It starts at 0 and is not kept in savedInstanceState,
     * so a recreated activity starts over.
     */
    private int score;
    private TextView scoreView;
    /** The game's view. The SDK's delegate draws it through a virtual display, off the window. */
    LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        scoreView = new TextView(this);
        layout.addView(scoreView);

        // The extra picks the mode. Without it the default is false, so a plain launch shows the
        // Play screen.
        if (getIntent().getBooleanExtra(START_MATCH_INTENT_EXTRA, false)) {
            addButton(layout, "Tap", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    score++;
                    showScore();
                }
            });
            addButton(layout, "Report score", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the tap count at the moment of the click: after 7 taps, BigDecimal
                    // 7.
                    Lanravo.reportScore(ExampleGameActivity.this, new BigDecimal(score));
                }
            });
            addButton(layout, "Abort match", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Lanravo.abortMatch(ExampleGameActivity.this);
                }
            });
            showScore();
        } else {
            scoreView.setText("Example Game");
            addButton(layout, "Play", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Lanravo.launch(ExampleGameActivity.this);
                }
            });
        }
        setContentView(layout);
    }

    private void showScore() {
        scoreView.setText("Score: " + score);
    }

    private void addButton(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
    }
}
