/*
 * Base activity that lays content out inside the system bars and makes the status bar transparent.
 * It paints the navigation bar with the theme's surface colour and picks light or dark bar icons
 * from that colour's luminance. The choice is applied through both the legacy system UI visibility
 * flags and WindowInsetsController appearance, for the status bar and the navigation bar alike.
 */
package com.dortaren.anywhere;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.color.MaterialColors;

import unnamed.ColorMath;
import unnamed.DebugLog;

public abstract class SystemBarActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		if (Build.VERSION.SDK_INT >= 35) {
			window.setDecorFitsSystemWindows(true);
		} else {
			View decorView = window.getDecorView();
			int flags = decorView.getSystemUiVisibility();
			// -257 equals ~0x100, so this clears that single visibility bit and keeps all the
			// others.
			decorView.setSystemUiVisibility(flags & -257);
			window.setDecorFitsSystemWindows(true);
		}

		getWindow().setStatusBarColor(Color.TRANSPARENT);

		// Black is used only as the fallback when the theme does not resolve colorSurface.
		int navColor = MaterialColors.getColor(this, R.attr.colorSurface, Color.BLACK);
		getWindow().setNavigationBarColor(navColor);
		Window barWindow = getWindow();
		getWindow().getDecorView();
		WindowInsetsController insetsController = barWindow.getInsetsController();

		// A light navigation bar colour (luminance above 0.5) gets dark bar icons
		boolean darkIcons = false;
		// A colour int of 0 (fully transparent) skips the maths and keeps light icons. Opaque
		// black is 0xFF000000, not 0, so it is still measured.
		if (navColor != 0) {
			// The XYZ result goes into an array reused per thread; only the Y (luminance)
			// component decides the icons.
			ThreadLocal<double[]> buffer = ColorMath.XYZ_BUFFER;
			double[] xyz = buffer.get();
			if (xyz == null) {
				xyz = new double[3];
				buffer.set(xyz);
			}
			int r = Color.red(navColor);
			int g = Color.green(navColor);
			int b = Color.blue(navColor);
			if (xyz.length != 3) {
				DebugLog.error("outXyz must have a length of 3.");
				return;
			}
			// sRGB to linear, then to CIE XYZ
			double sr = (double) r / 255.0;
			double sg = (double) g / 255.0;
			double sb = (double) b / 255.0;
			sr = sr < 0.04045 ? sr / 12.92 : Math.pow((sr + 0.055) / 1.055, 2.4);
			sg = sg < 0.04045 ? sg / 12.92 : Math.pow((sg + 0.055) / 1.055, 2.4);
			sb = sb < 0.04045 ? sb / 12.92 : Math.pow((sb + 0.055) / 1.055, 2.4);
			double x = 100.0 * (sr * 0.4124 + sg * 0.3576 + sb * 0.1805);
			double y = 100.0 * (sr * 0.2126 + sg * 0.7152 + sb * 0.0722);
			double z = 100.0 * (sr * 0.0193 + sg * 0.1192 + sb * 0.9505);
			xyz[0] = x;
			xyz[1] = y;
			xyz[2] = z;
			// Example: white gives Y = 100, and 1.0 > 0.5 means dark icons. Mid grey 128
			// linearises to about 0.216, which means light icons.
			darkIcons = y / 100.0 > 0.5;
		}

		// The same choice is applied to the status bar here and to the navigation bar below.
		if (darkIcons) {
			if (barWindow != null) {
				View barDecor = barWindow.getDecorView();
				barDecor.setSystemUiVisibility(barDecor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
			insetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
					WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
		} else {
			if (barWindow != null) {
				View barDecor = barWindow.getDecorView();
				barDecor.setSystemUiVisibility(barDecor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
			insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
		}

		if (darkIcons) {
			if (barWindow != null) {
				View barDecor = barWindow.getDecorView();
				barDecor.setSystemUiVisibility(barDecor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			}
			insetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
					WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
		} else {
			if (barWindow != null) {
				View barDecor = barWindow.getDecorView();
				barDecor.setSystemUiVisibility(barDecor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			}
			insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
		}
	}
}
