/*
 * Maps timer intervals in seconds (0, 3 and 5) to toggle states of the parent button. All three
 * states are installed as the state list at construction. getInterval and setInterval convert
 * between the current state and its interval through the shared static table.
 */
package com.kakao.selka.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.kakao.selka.R;
import com.kakao.selka.common.widget.MultiStateToggleButton;
import com.kakao.selka.util.L;

import java.util.ArrayList;
import java.util.List;

public class TimerButton extends MultiStateToggleButton {
    private static final SparseIntArray sTimerStatesList = new SparseIntArray();

    static {
        sTimerStatesList.put(0, R.attr.state_timer_off);
        sTimerStatesList.put(3, R.attr.state_timer_3s);
        sTimerStatesList.put(5, R.attr.state_timer_5s);
    }

    public TimerButton(Context context) {
        super(context);
        init(context);
    }

    public TimerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        List<Integer> timerList = new ArrayList<>();
        // SparseIntArray keeps its keys sorted, so the states are listed as off, 3 s, 5 s.
        for (int i = 0; i < sTimerStatesList.size(); i++) {
            timerList.add(sTimerStatesList.valueAt(i));
        }

        setStateList(timerList);
    }

    public int getInterval() {
        final int state = getState();
        final int index = sTimerStatesList.indexOfValue(state);

        // A state that is not in the table reads as 0 seconds.
        return index == -1 ? 0 : sTimerStatesList.keyAt(index);
    }

    public void setInterval(int interval) {
        // An interval with no entry, such as 4, is logged and replaced by 0, so the button
        // switches to the off state.
        if (sTimerStatesList.indexOfKey(interval) < 0) {
            L.w("Illegal interval : %d", interval);
            interval = 0;
        }
        setState(sTimerStatesList.get(interval));
    }
}
