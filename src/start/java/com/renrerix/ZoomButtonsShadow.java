package com.renrerix;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Host part: Robolectric's own shadow builds no zoom controls, so the calls that osmdroid's
 * MapView makes on them at every zoom change would fail; here they do nothing, as on a device
 * whose built-in zoom buttons are hidden.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController {

    /**
     * Each call is ignored whatever its argument, leaving no control state behind.
     */
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
