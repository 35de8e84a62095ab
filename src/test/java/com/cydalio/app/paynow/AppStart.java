package com.cydalio.app.paynow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydalio.app.paynow.activities.LoginActivity;
import com.cydalio.app.paynow.networking.EndPoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric against the API stand-in that runs already: creates and resumes
 * the launcher activity and prints the screen that it shows. Run by the README's start command,
 * not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("PayNow started against " + EndPoints.BASE_URL + ", showing:");
        print(activity.findViewById(R.id.LoginContainer), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID)
            line += " " + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView)
            line += " \"" + ((TextView) view).getText() + "\" " + (((TextView) view).getHint() == null ? "" : "(" + ((TextView) view).getHint() + ")");
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
