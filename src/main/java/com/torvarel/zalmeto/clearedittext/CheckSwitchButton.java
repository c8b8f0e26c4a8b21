package com.torvarel.zalmeto.clearedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * @描述: 设置页的开关按钮
 */
public class CheckSwitchButton extends CompoundButton {

	public CheckSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
