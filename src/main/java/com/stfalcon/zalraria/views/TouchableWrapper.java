package com.stfalcon.zalraria.views;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.stfalcon.zalraria.OnMapActivity;

/**
 * Класс фиксации перемещения или изменения масштаба пользователем карты
 */
public class TouchableWrapper extends RelativeLayout {

    //время скролинга карты
    private static final long SCROLL_TIME = 200L;

    private long lastTouched = 0L;

    /**
     * Callback run each time the user lifts their finger off the wrapped map.
     */
    public interface UpdateMapAfterUserInterection {
        public void onUpdateMapAfterUserInterection();
    }

    private UpdateMapAfterUserInterection updateMapAfterUserInterection;

    //конструктор принимающий в качетсве параметра Context для дальнешей инициализации
    public TouchableWrapper(Context context) {
        super(context);
        try {
            // Only an OnMapActivity context is accepted; any other context makes construction
            // throw.
            updateMapAfterUserInterection = (OnMapActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement UpdateMapAfterUserInterection");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //получаем время нажатия при помощи SystemClock
                lastTouched = SystemClock.uptimeMillis();
                break;
            // Fires only when the last finger lifts, so a pinch gives one update.
            case MotionEvent.ACTION_UP:
                //пользователь отпустил карту - обновляем её
                updateMapAfterUserInterection.onUpdateMapAfterUserInterection();
                break;
            default:
                break;
        }
        // The event still goes to the children, so the map keeps handling every gesture.
        return super.dispatchTouchEvent(ev);
    }
}
