package com.dravodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravodex.sdk.impl.v;
import com.dravodex.sdk.impl.z;
import com.zaltavik.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * An activity lays out a sliding panel, places it at each position given on the command line
 * (0 top, 1 bottom, 2 left, 3 right), shows it and hides it.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelExample {

    public static void main(String[] args) {
        SdkTestSupport.runExample(PanelExample.class, args);
    }

    /** The app's panel: a line of text, 120 dp along the slide axis. */
    static class MessagePanel extends z {
        MessagePanel(Context context, v host) {
            super(context, host);
        }

        @Override
        protected View a() {
            TextView text = new TextView(getContext());
            text.setText("Hello from the panel");
            return text;
        }

        @Override
        protected int b() {
            return 120;
        }
    }

    @Test
    public void run() {
        String args = System.getProperty("example.args", "").trim();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        MessagePanel panel = new MessagePanel(activity, new v());
        root.addView(panel);
        panel.setVisibility(View.GONE);

        for (String position : (args.isEmpty() ? "1 3" : args).split("[\\s\\u0001]+")) {
            panel.a(Integer.parseInt(position));
            System.out.println("position " + position + ": rule " + rule(panel));
            panel.a(true);
            System.out.println("  show: visibility " + visibility(panel) + ", " + offsets(panel.getAnimation()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            panel.a(false);
            System.out.println("  hide: " + offsets(panel.getAnimation()));
            System.out.println("  visibility before the hide delay " + visibility(panel));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("  visibility after the hide delay " + visibility(panel));
        }
    }

    private static String rule(View panel) {
        int[] rules = ((RelativeLayout.LayoutParams) panel.getLayoutParams()).getRules();
        String[] names = {"ALIGN_PARENT_TOP", "ALIGN_PARENT_BOTTOM", "ALIGN_PARENT_LEFT", "ALIGN_PARENT_RIGHT"};
        int[] verbs = {RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_BOTTOM,
                RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_RIGHT};
        for (int i = 0; i < verbs.length; i++)
            if (rules[verbs[i]] == RelativeLayout.TRUE)
                return names[i];
        return "none";
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "VISIBLE" : view.getVisibility() == View.GONE ? "GONE" : "INVISIBLE";
    }

    /** The slide's translation at the start and at the end of the animation. */
    private static String offsets(Animation animation) {
        animation.initialize(0, 0, 0, 0);
        animation.setStartTime(0);
        float[] from = translation(animation, 0);
        float[] to = translation(animation, animation.getDuration());
        return "slide x " + from[0] + " -> " + to[0] + ", y " + from[1] + " -> " + to[1]
                + " over " + animation.getDuration() + " ms";
    }

    private static float[] translation(Animation animation, long time) {
        Transformation transformation = new Transformation();
        animation.getTransformation(time, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return new float[] {values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }
}
