/*
 * An SVG shape used as a loading indicator that starts animating as soon as it is constructed. A
 * rotation about the Z axis and a fill fade between two colours run together in a
 * ParallelTransition. Both run endlessly with auto-reverse, so each second the shape turns one
 * full circle and then turns back. Meanwhile its fill fades from FRONT_COLOR to BACK_COLOR and
 * back in step. No reference to the transition is kept, so this class offers no way to stop it.
 */
package de.garvatia.dranovia.clientmodul.proxy.ui.images;

import javafx.animation.Animation;
import javafx.animation.FillTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Rotate;
import javafx.util.Duration;

public class GarvatiaLoadingComponent extends SVGPath {
    private static final String CONTENT_VALUE = "M 39.38,8.09\n" +
            "           C 39.38,8.09 39.38,0.78 39.38,0.78\n" +
            "             51.17,3.54 60.45,12.81 63.23,24.60\n" +
            "             63.23,24.60 55.90,24.63 55.90,24.63\n" +
            "             53.49,16.74 47.27,10.52 39.39,8.09\n" +
            "             39.39,8.09 39.38,8.09 39.38,8.09 Z\n" +
            "           M 8.21,24.62\n" +
            "           C 8.21,24.62 0.90,24.62 0.90,24.62\n" +
            "             3.66,12.83 12.93,3.55 24.72,0.77\n" +
            "             24.72,0.77 24.75,8.10 24.75,8.10\n" +
            "             16.87,10.52 10.64,16.73 8.21,24.61\n" +
            "             8.21,24.61 8.21,24.62 8.21,24.62 Z\n" +
            "           M 24.75,55.80\n" +
            "           C 24.75,55.80 24.75,63.11 24.75,63.11\n" +
            "             12.96,60.35 3.67,51.07 0.90,39.28\n" +
            "             0.90,39.28 8.21,39.25 8.21,39.25\n" +
            "             10.63,47.13 16.85,53.36 24.73,55.79\n" +
            "             24.73,55.79 24.75,55.80 24.75,55.80 Z\n" +
            "           M 55.91,39.25\n" +
            "           C 55.91,39.25 63.22,39.25 63.22,39.25\n" +
            "             60.46,51.04 51.19,60.32 39.40,63.10\n" +
            "             39.40,63.10 39.37,55.79 39.37,55.79\n" +
            "             47.26,53.37 53.48,47.15 55.91,39.27\n" +
            "             55.91,39.27 55.91,39.25 55.91,39.25 Z";
    /**
     * Shared by both transitions, so rotation and colour fade reverse at the same moments.
     */
    private static final int ANIMATION_DURATION_MILLIS = 1000;
    private static final Color FRONT_COLOR = Color.rgb(0, 117, 201);
    private static final Color BACK_COLOR = Color.rgb(255, 158, 32);

    public GarvatiaLoadingComponent() {
        setContent(CONTENT_VALUE);
        RotateTransition rotateTransition = new RotateTransition(Duration.millis(ANIMATION_DURATION_MILLIS), this);
        rotateTransition.setAxis(Rotate.Z_AXIS);
        // With auto-reverse, each 1000 ms cycle alternates between turning 360 degrees forward and
        // 360 degrees back.
        rotateTransition.setByAngle(360);
        rotateTransition.setCycleCount(Animation.INDEFINITE);
        rotateTransition.setAutoReverse(true);

        FillTransition fillTransition = new FillTransition(Duration.millis(ANIMATION_DURATION_MILLIS), this, FRONT_COLOR, BACK_COLOR);
        fillTransition.setCycleCount(Animation.INDEFINITE);
        fillTransition.setAutoReverse(true);

        // Both children repeat indefinitely, so the parallel transition runs until stopped even
        // though its own cycle count is left at the default.
        ParallelTransition transition = new ParallelTransition(this, rotateTransition, fillTransition);
        transition.play();
    }
}
