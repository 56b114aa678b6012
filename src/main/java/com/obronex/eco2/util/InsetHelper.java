/*
 * On API 35 and later, installs a listener on the window's decor view that pads it at the top and
 * bottom to match the status bar and navigation bar insets. Earlier versions get no listener.
 */
package com.obronex.eco2.util;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

public class InsetHelper {
    public static void applyWindowInsets(Window window, int glassHeight) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View root = window.getDecorView();
            root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @NonNull
                @Override
                public WindowInsets onApplyWindowInsets(@NonNull View view, @NonNull WindowInsets windowInsets) {
                    Insets statusBars = windowInsets.getInsets(WindowInsets.Type.statusBars());
                    Insets navigationBars = windowInsets.getInsets(WindowInsets.Type.navigationBars());
                    // Top padding follows the status bar height and the bottom the navigation bar's.
                    view.setPadding(0, statusBars.top, 0, navigationBars.bottom);

                    // The insets are returned unchanged rather than consumed, so child views still
                    // receive them.
                    return windowInsets;
                }
            });
        }
    }
}
