/*
 * An SVG shape used as a loading indicator. Its constructor starts a ParallelTransition that
 * rotates the shape 180 degrees about the Y axis while fading its fill from FRONT_COLOR to
 * BACK_COLOR. Both parts take 1000 ms, repeat indefinitely and auto-reverse, so the shape swings
 * half a turn and back as the colour fades there and back.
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

public class KonnektorLogoLoadingComponent extends SVGPath {
    private static final String CONTENT_VALUE = "M113.287,29.651 L120.128,36.491 L111.533,45.086 C100.422,55.641 84.882,62.205 67.708,62.205 C50.534,62.205 34.996,55.641 23.888,45.086 L15.288,36.491 L22.128,29.651 L0,25.346 L4.305,47.474 L11.067,40.712 L40.891,70.536 L67.707,97.306 L94.501,70.512 L124.348,40.712 L131.11,47.474 L135.415,25.346 L113.287,29.651 Z M106.533,38.824 L67.708,0 L28.883,38.824 C37.829,47.247 51.939,52.346 67.708,52.42 C67.708,52.42 67.708,51.816 67.708,51.816 L67.708,52.42 C83.477,52.346 97.587,47.247 106.533,38.824 Z";
    private static final int ANIMATION_DURATION_MILLIS = 1000;
    private static final Color FRONT_COLOR = Color.rgb(0, 117, 201);
    private static final Color BACK_COLOR = Color.rgb(255, 158, 32);

    public KonnektorLogoLoadingComponent() {
        setContent(CONTENT_VALUE);
        RotateTransition rotation = new RotateTransition(Duration.millis(ANIMATION_DURATION_MILLIS), this);
        // Rotating about the Y axis turns the shape about its vertical axis in depth, unlike a
        // flat spin in the screen plane.
        rotation.setAxis(Rotate.Y_AXIS);
        rotation.setByAngle(180);
        rotation.setCycleCount(Animation.INDEFINITE);
        rotation.setAutoReverse(true);

        FillTransition fillTransition = new FillTransition(Duration.millis(ANIMATION_DURATION_MILLIS), this, FRONT_COLOR, BACK_COLOR);
        fillTransition.setCycleCount(Animation.INDEFINITE);
        fillTransition.setAutoReverse(true);

        // The transition starts right away and is not stored, so the animation runs for the
        // lifetime of the node.
        ParallelTransition transition = new ParallelTransition(this, rotation, fillTransition);
        transition.play();
    }
}
