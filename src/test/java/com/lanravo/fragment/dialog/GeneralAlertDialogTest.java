/*
 * Checks how GeneralAlertDialog turns a Retrofit HTTP error into a server error. httpError builds
 * a 400 response that carries a JSON body, or no body at all, and wraps it as a RetrofitError. One
 * test reads the parsed param and then shows the dialog in a Robolectric activity to read its
 * message text. The other test checks that an empty body and an absent body both give no server
 * error.
 */
package com.lanravo.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.lanravo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

@RunWith(RobolectricTestRunner.class)
public class GeneralAlertDialogTest {

    private static RetrofitError httpError(String body) {
        // A null body gives a Response with no TypedByteArray, while an empty string still gives a
        // zero-length body; the second test covers both cases.
        TypedByteArray typedBody = body == null ? null : new TypedByteArray("application/json", body.getBytes());
        Response response = new Response("http://localhost/users", 400, "Bad Request",
                Collections.<Header>emptyList(), typedBody);
        return RetrofitError.httpError(response.getUrl(), response, null, null);
    }

    @Test
    public void showsTheMessageOfTheServersErrorBody() {
        RetrofitError error = httpError("[{\"name\":\"INVALID\",\"param\":\"email\",\"message\":\"That email is taken.\"}]");
        assertEquals("email", GeneralAlertDialog.errorFromRetrofitError(error).param);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GeneralAlertDialog.newInstance(error).show(activity.getSupportFragmentManager());
        // DialogFragment.show only commits a fragment transaction, so the main looper must run
        // before the lookup below; without this step findFragmentByTag would return null.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(GeneralAlertDialog.TAG);
        // The message view is looked up in the dialog's own window, not in the activity's layout.
        TextView message = (TextView) shown.getDialog().findViewById(R.id.skz_error_text);
        assertEquals("That email is taken.", message.getText().toString());
    }

    @Test
    public void noServerErrorFromAnEmptyOrAbsentBody() {
        assertNull(GeneralAlertDialog.errorFromRetrofitError(httpError("")));
        assertNull(GeneralAlertDialog.errorFromRetrofitError(httpError(null)));
    }
}
