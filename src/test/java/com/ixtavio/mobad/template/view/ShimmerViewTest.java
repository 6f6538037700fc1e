/*
 * Each test gets a fresh view sized to 900 by 132 px, renders it into bitmaps one draw call at a
 * time, and checks pixel colours with a small per-channel tolerance. The row counter and span
 * finder turn pixels into widths and positions. Every draw call is one animation frame, so the
 * frame numbers in the tests are counts of draw calls. Robolectric shadows report whether a frame
 * asked for another. Reflection reads private fields to check what happens when the view is
 * detached.
 */
package com.ixtavio.mobad.template.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;

import com.ixtavio.mobad.template.cmn.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** ShimmerView laid out at 900 x 132 px on a 3x screen and drawn into a Bitmap, frame by frame. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShimmerViewTest {

    /**
     * Colours that pixels are matched against: FRAME and MOVING where the frame and moving images
     * show, LABEL for a label with no colour set.
     */
    private static final int FRAME = 0xFFF2F2F2;
    private static final int MOVING = 0xFFFFF1B8;
    private static final int LABEL = 0xFF25A0D1;
    private static final int RED = 0xFFFF0000;
    // Red at saturation 1 and lightness 0.5: dark is (0, 0.5, 0.2) and medium (0, 0.5, 0.33) in HSL.
    private static final int RED_DARK = Color.rgb(77, 26, 26);
    private static final int RED_MEDIUM = Color.rgb(128, 43, 43);

    /**
     * JUnit builds a new test instance per test method, so no animation state carries over between
     * tests.
     */
    private final ShimmerView view = new ShimmerView(RuntimeEnvironment.getApplication());

    @Before
    public void layOut() {
        // Setting bounds directly skips measuring, so views that were never attached still draw at
        // full size.
        view.layout(0, 0, 900, 132);
    }

    private Bitmap draw() {
        return draw(view);
    }

    private static Bitmap draw(ShimmerView shimmer) {
        Bitmap bitmap = Bitmap.createBitmap(900, 132, Bitmap.Config.ARGB_8888);
        // One call runs the view's drawing once, which these tests treat as exactly one frame; no
        // choreographer drives it.
        shimmer.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean near(int expected, int actual) {
        // Alpha is ignored and each channel may differ by 2, absorbing rounding, so (78, 25, 27)
        // still matches RED_DARK.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 2
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 2
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 2;
    }

    /** Pixels of the colour in row y, from x0 to x1 (exclusive). */
    private static int count(Bitmap bitmap, int color, int y, int x0, int x1) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            if (near(color, bitmap.getPixel(x, y))) n++;
        }
        return n;
    }

    /** The moving image's width on screen, in the middle row, left of the label. */
    private static int movingWidth(Bitmap bitmap) {
        // Row 66 is the middle of the 132 px height.
        return count(bitmap, MOVING, 66, 0, 300);
    }

    /** Leftmost and rightmost pixels of the colour in the label's rows, or -1 where there are none. */
    private static int[] labelSpan(Bitmap bitmap, int color) {
        int[] span = {-1, -1};
        // The 20 px margins are skipped, so border pixels of the same colour, such as red at x 9,
        // never count as label.
        for (int y = 30; y < 100; y++) {
            for (int x = 20; x < 880; x++) {
                if (near(color, bitmap.getPixel(x, y))) {
                    // -1 marks no hit yet, so the first match sets the left end.
                    span[0] = span[0] < 0 ? x : Math.min(span[0], x);
                    span[1] = Math.max(span[1], x);
                }
            }
        }
        return span;
    }

    @Test
    public void showsFrameImageAndBlackBorderAt44dp() {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // 44dp at density 3 is rounded by dip2px: 44 * 3 + 0.5 = 132.5, truncated to 132.
        assertEquals(132, params.height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        Bitmap bitmap = draw();
        assertTrue(near(FRAME, bitmap.getPixel(450, 66)));
        // Row 9 lies on the top border, which is black while no colour is set.
        assertTrue(near(Color.BLACK, bitmap.getPixel(450, 9)));
    }

    @Test
    public void colourMakesDarkBorderSweepAndColoursLabel() {
        // setColor returns the view, so calls chain.
        view.setColor(RED).setText("AD");
        Bitmap bitmap = draw();
        assertTrue(near(RED_DARK, bitmap.getPixel(450, 9)));
        assertTrue(near(RED, bitmap.getPixel(9, 66)));
        assertTrue(labelSpan(bitmap, RED)[0] > 0);
        // No default-coloured pixels remain, so the label colour follows setColor.
        assertEquals(-1, labelSpan(bitmap, LABEL)[0]);
        // Coloured before its first layout, as the README does: the sweep still centres on the view.
        ShimmerView early = new ShimmerView(RuntimeEnvironment.getApplication()).setColor(RED);
        early.layout(0, 0, 900, 132);
        bitmap = draw(early);
        assertTrue(near(RED_DARK, bitmap.getPixel(450, 9)));
        assertTrue(near(RED, bitmap.getPixel(9, 66)));
    }

    @Test
    public void labelIsDrawnCentredInDefaultColour() {
        view.setText("Install now");
        int[] span = labelSpan(draw(), LABEL);
        assertTrue(span[0] > 200);
        // A centred label has ends that add up to the width, for example 300 + 598 = 898; a
        // tolerance of 12 keeps its centre within 6 px of x 450.
        assertTrue(Math.abs(span[0] + span[1] - 900) < 12);
    }

    @Test
    public void nullOrEmptyTextDrawsNoLabel() {
        for (String text : new String[]{null, ""}) {
            view.setText(text);
            // All 860 pixels from x 20 to 879 are frame colour, so neither null nor empty text
            // draws anything.
            assertEquals(860, count(draw(), FRAME, 66, 20, 880));
        }
    }

    @Test
    public void startAdvancesImage22PxAndBothLinesEachDrawUntilStop() {
        view.setColor(RED).start();
        // The first frame after start shows no moving image; each later frame moves it 22 px.
        assertEquals(0, movingWidth(draw()));
        // The flag is cleared first, so the check below proves that this very draw asked for
        // another frame.
        shadowOf(view).clearWasInvalidated();
        assertEquals(22, movingWidth(draw()));
        assertTrue(shadowOf(view).wasInvalidated());
        assertEquals(44, movingWidth(draw()));
        Bitmap bitmap = null;
        // Frames 1 to 3 were drawn above, so this loop ends on frame 51.
        for (int frame = 4; frame <= 51; frame++) {
            bitmap = draw();
        }
        // At the 51st frame both lines are fully opaque; their middle is the medium shade.
        assertTrue(count(bitmap, RED_MEDIUM, 9, 0, 900) > 100);
        assertTrue(count(bitmap, RED_MEDIUM, 123, 0, 900) > 100);
        for (int frame = 52; frame <= 60; frame++) {
            bitmap = draw();
        }
        // The image has left the view; the lines alone still ask for the next frame.
        assertEquals(0, count(bitmap, MOVING, 66, 0, 900));
        shadowOf(view).clearWasInvalidated();
        draw();
        assertTrue(shadowOf(view).wasInvalidated());
        // Speed is read before stop so it can be compared after 30 stopped frames: stopping leaves
        // it unchanged.
        float speed = view.computeSpeed();
        view.stop();
        for (int frame = 0; frame < 30; frame++) {
            bitmap = draw();
        }
        assertEquals(0, count(bitmap, RED_MEDIUM, 9, 0, 900));
        assertEquals(speed, view.computeSpeed(), 0f);
    }

    @Test
    public void playbackState1SetsRunningAndState0HaltsIt() {
        PlaybackState playback = new PlaybackState();
        playback.state = 1;
        view.setListener(playback);
        draw();
        draw();
        // With the listener the 22 px width arrives on the third frame, one frame later than after
        // start().
        assertEquals(22, movingWidth(draw()));
        playback.state = 0;
        assertEquals(0, movingWidth(draw()));
        view.start();
        // While the state is 0, start() does not set the view running.
        assertEquals(0, movingWidth(draw()));
    }

    @Test
    public void speedFollowsTheTopLinesProgress() {
        // Progress below which each speed holds at width 900; past the width the last speed stays.
        float[][] profile = {{150, 6}, {180, 8}, {225, 10}, {300, 12}, {500, 14}, {600, 12}, {Float.MAX_VALUE, 8}};
        view.start();
        float progress = 0;
        for (int frame = 0; frame < 110; frame++) {
            int band = 0;
            while (progress >= profile[band][0]) band++;
            float speed = view.computeSpeed();
            assertEquals(profile[band][1], speed, 0f);
            // Adds this frame's speed, so 25 frames at 6 bring progress to 150 and the speed to 8.
            progress += speed;
            draw();
        }
    }

    @Test
    public void cycleRestartsFromTheLeftOnceImageAndLinesHaveFinished() {
        view.start();
        int frame;
        for (frame = 0; frame < 40; frame++) {
            draw();
        }
        // A return to speed 6 marks the new cycle; the cap of 300 frames keeps the loop from
        // running forever.
        while (view.computeSpeed() != 6f && frame < 300) {
            draw();
            frame++;
        }
        assertTrue(frame > 110 && frame < 300);
        draw();
        assertEquals(22, movingWidth(draw()));
        // About 27 frames after the restart, progress is 25 * 6 + 2 * 8 = 166, inside the 150 to
        // 180 band, so the speed is 8.
        for (frame = 0; frame < 25; frame++) {
            draw();
        }
        assertEquals(8f, view.computeSpeed(), 0f);
    }

    @Test
    public void leavingTheWindowStopsAndRecyclesBitmapsUntilAttachedAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Setting the view as content attaches it to the window, so removing it later detaches it.
        activity.setContentView(view);
        view.start();
        // References are taken before detaching, so the bitmaps can still be checked after the
        // view lets go of them.
        Bitmap frame = field("frameBitmap");
        Bitmap moving = field("movingBitmap");
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        assertTrue(frame.isRecycled());
        assertTrue(moving.isRecycled());
        assertFalse((Boolean) field("running"));
        parent.addView(view);
        // After attaching again the frame image draws, so the recycled bitmaps were not reused.
        assertTrue(near(FRAME, draw().getPixel(450, 66)));
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        // getDeclaredField throws if a field is renamed, which fails the detach test.
        java.lang.reflect.Field field = ShimmerView.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(view);
    }
}
