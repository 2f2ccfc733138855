/*
 * Exercises the frame's activity stack, screen transitions, app exit and list adapter with
 * Robolectric, using empty activity classes whose names are what the stack compares. ActivityStack
 * is one shared instance, so every test starts by emptying it; push opens live activities and
 * stacks them with flag 0, and the tests then read isFinishing and the stack's current activity.
 * Transitions are checked through the shadow's pending animation ids, resolved back to resource
 * names.
 */
package com.fenrimex.cmf.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.fenrimex.cmf.frame.act.ActivityAnimUtil;
import com.fenrimex.cmf.frame.act.ActivityStack;
import com.fenrimex.cmf.frame.act.ActivityUtil;
import com.fenrimex.cmf.frame.adapter.ListAdapter;
import com.fenrimex.cmf.frame.adapter.OnItemClick;
import com.fenrimex.cmf.frame.task.GenericTask;
import com.fenrimex.cmf.frame.ui.BaseUIActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The frame library as the app's screens use it: stack, transitions, exit, list adapter tasks. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    public static class One extends Activity {}
    public static class Two extends Activity {}
    public static class Three extends Activity {}
    /**
     * Screen is a BaseUIActivity and so brings a TaskHelper; One stands for an activity without
     * one.
     */
    public static class Screen extends BaseUIActivity {}

    public static class Sync extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            // Only started and stopped here, never bound.
            return null;
        }
    }

    static class Items extends ListAdapter<String> {
        Items(Activity act) {
            super(act);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are never drawn here; only the adapter's task methods are used.
            return null;
        }
    }

    static class Join extends GenericTask<String> {
        @Override
        protected Object doInBackground(String... params) {
            // Joining the parameters shows they reached the task: "a" and "b" give "ab".
            return String.join("", params);
        }
    }

    private final ActivityStack stack = ActivityStack.instance();

    @Before
    public void emptyStack() {
        // The stack outlives each test, so activities from the previous test would otherwise still
        // be counted.
        stack.popAllActivity();
    }

    private static <A extends Activity> A open(Class<A> cls) {
        // setup runs the activity from create through resume, so it is live when pushed.
        return Robolectric.buildActivity(cls).setup().get();
    }

    private Activity[] push(Class<?>... classes) {
        Activity[] pushed = new Activity[classes.length];
        for (int i = 0; i < classes.length; i++) {
            pushed[i] = open(classes[i].asSubclass(Activity.class));
            // The tests treat flag 0 as a plain push on top.
            stack.pushActivity(pushed[i], 0);
        }
        return pushed;
    }

    @Test
    public void pushFlagOneClosesTheSameNameAndAboveFlagTwoDownToTheBottom() {
        Activity[] a = push(One.class, Two.class, Three.class);
        Two two = open(Two.class);
        // Flag 1 with a second Two: the old Two and the Three above it finish, One stays, and the
        // new Two takes their place.
        stack.pushActivity(two, 1);
        assertTrue(a[1].isFinishing() && a[2].isFinishing());
        assertFalse(a[0].isFinishing());
        assertTrue(stack.Contains("Two") && !stack.Contains("Three"));
        Activity[] b = push(Three.class);
        Three three = open(Three.class);
        // The stack is One, two, Three; flag 2 finishes all but the bottom before adding three.
        stack.pushActivity(three, 2);
        assertTrue(two.isFinishing() && b[0].isFinishing());
        assertFalse(a[0].isFinishing());
        assertEquals(three, stack.currentActivity());
        // Removing three leaves the bottom activity current.
        stack.popActivity();
        assertEquals(a[0], stack.currentActivity());
        // with only the bottom left, flag two closes nothing
        Two last = open(Two.class);
        stack.pushActivity(last, 2);
        assertFalse(a[0].isFinishing());
        assertEquals(last, stack.currentActivity());
    }

    @Test
    public void popToActivityPopToTopAndPopAll() {
        Activity[] a = push(One.class, Two.class, Three.class);
        // Finishes the Three above Two and leaves Two on top.
        stack.popToActivity(Two.class);
        assertTrue(a[2].isFinishing());
        assertEquals("Two", stack.currentActivityName());
        push(Three.class);
        // An activity that was never pushed: removing it leaves the top as it was.
        stack.popActivity(open(One.class));
        assertEquals("Three", stack.currentActivityName());
        // popToTop keeps only the bottom One, still running.
        stack.popToTop();
        assertEquals(a[0], stack.currentActivity());
        assertFalse(a[0].isFinishing());
        stack.popAllActivity();
        assertTrue(a[0].isFinishing());
        // An empty stack gives an empty name, not null.
        assertEquals("", stack.currentActivityName());
    }

    private static void assertTransition(Activity act, String anim) {
        // These are the ids the last overridePendingTransition left, read through the shadow.
        int enter = shadowOf(act).getPendingTransitionEnterAnimationResourceId();
        int exit = shadowOf(act).getPendingTransitionExitAnimationResourceId();
        // For anim cayte_fade the entries must be cayte_fade_in and cayte_fade_out.
        assertEquals(anim + "_in", act.getResources().getResourceEntryName(enter));
        assertEquals(anim + "_out", act.getResources().getResourceEntryName(exit));
        // Loading each id shows it is a real animation with a positive duration.
        assertTrue(AnimationUtils.loadAnimation(act, enter).getDuration() > 0);
        assertTrue(AnimationUtils.loadAnimation(act, exit).getDuration() > 0);
    }

    @Test
    public void toActivityStartsWithNewTaskExtrasAndTheEnterTransition() {
        One from = open(One.class);
        Bundle extras = new Bundle();
        extras.putString("id", "42");
        ActivityUtil.toActivity(from, Two.class, extras, ActivityAnimUtil.SLIDE_HORIZONTAL);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(Two.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("42", started.getStringExtra("id"));
        assertTransition(from, "cayte_slide_left");
        ActivityUtil.toActivity(from, Three.class, ActivityAnimUtil.NULL);
        assertEquals(Three.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        // The NULL start must leave both pending ids at 0, not the earlier slide's.
        assertEquals(0, shadowOf(from).getPendingTransitionEnterAnimationResourceId());
        assertEquals(0, shadowOf(from).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void toActivityForResultStartsInTheCallersTask() {
        One from = open(One.class);
        ActivityUtil.toActivityForResult(from, Two.class, 7);
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(Two.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7, started.requestCode);
        // Unlike toActivity, the for-result start carries no FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void everyEnterAndExitTransitionLoadsItsAnimations() {
        One act = open(One.class);
        // The three arrays run in step: index 2, SLIDE_HORIZONTAL, expects cayte_slide_left on
        // enter and cayte_slide_right on exit.
        int[] anims = {ActivityAnimUtil.DEFAULT, ActivityAnimUtil.SCALE, ActivityAnimUtil.SLIDE_HORIZONTAL, ActivityAnimUtil.SLIDE_VERTICAL};
        String[] enter = {"fade", "scale", "slide_left", "slide_up"};
        String[] exit = {"fade", "scale", "slide_right", "slide_down"};
        for (int i = 0; i < anims.length; i++) {
            ActivityAnimUtil.setAnimEnter(act, anims[i]);
            assertTransition(act, "cayte_" + enter[i]);
            ActivityAnimUtil.setAnimExit(act, anims[i]);
            assertTransition(act, "cayte_" + exit[i]);
        }
    }

    @Test
    public void closeAppRunsCloseThenFinishesEveryActivityAndCloseServiceStopsIt() {
        Activity[] a = push(One.class, Two.class);
        final List<String> seen = new ArrayList<String>();
        BaseExitApp exit = new BaseExitApp() {
            @Override
            protected void _close() {
                // Records the top at the moment _close runs, which shows the stack is still full
                // then.
                seen.add(stack.currentActivityName());
            }

            @Override
            protected void _kill() {
            }
        };
        exit.closeApp();
        // _close ran exactly once, with Two still on top.
        assertEquals(Arrays.asList("Two"), seen);
        assertTrue(a[0].isFinishing() && a[1].isFinishing());
        // After closeApp the stack holds nothing.
        assertNull(stack.currentActivity());
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, Sync.class));
        exit.closeService(app, Sync.class);
        // closeService stops the service of that class, which the shadow records as the next
        // stopped one.
        assertEquals(Sync.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void listAdapterRunsTasksThroughTheHelperOnlyOfABaseUIActivity() throws Exception {
        Items items = new Items(open(Screen.class));
        Join join = new Join();
        // Through Screen's helper the task runs; get waits up to five seconds for its result.
        items.execute(join, "a", "b");
        assertEquals("ab", join.get(5, TimeUnit.SECONDS));
        Join cancelled = new Join();
        items.execute(cancelled);
        // cancelAllTask reaches the task through the helper that started it.
        items.cancelAllTask();
        assertTrue(cancelled.isCancelled());
        Join dropped = new Join();
        new Items(open(One.class)).execute(dropped);
        // One is not a BaseUIActivity, so the task is never executed and stays PENDING.
        assertEquals(AsyncTask.Status.PENDING, dropped.getStatus());
    }

    @Test
    public void onItemClickIgnoresANegativePosition() {
        final List<Integer> clicked = new ArrayList<Integer>();
        // onClick with -1 must not reach _onClick, while 3 does.
        for (int position : new int[]{-1, 3}) {
            new OnItemClick(position) {
                @Override
                public void _onClick(View v, int position) {
                    clicked.add(position);
                }
            }.onClick(null);
        }
        assertEquals(Arrays.asList(3), clicked);
    }
}
