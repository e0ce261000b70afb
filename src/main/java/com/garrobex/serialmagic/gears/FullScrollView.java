package com.garrobex.serialmagic.gears;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * Scroll container of the scan grid (R.id.sv_fscroll). ScrollView already lets scrollTo/scrollBy
 * move in X up to the child's width; this also takes sideways drags, so the grid scrolls on both
 * axes.
 */
public class FullScrollView extends ScrollView {
	private float m_fLastX, m_fLastY;
	private final int m_iTouchSlop;

	public FullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_iTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			m_fLastX = ev.getX();
			m_fLastY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// a drag in either direction is ours; taps stay with the grid
			return Math.abs(ev.getX() - m_fLastX) > m_iTouchSlop || Math.abs(ev.getY() - m_fLastY) > m_iTouchSlop;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_fLastX = ev.getX();
			m_fLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (m_fLastX - ev.getX()), (int) (m_fLastY - ev.getY()));
			m_fLastX = ev.getX();
			m_fLastY = ev.getY();
			break;
		}
		return true;
	}
}
