package com.cysadex.call;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on the Y axis between two specified angles.
 */
public class Flip3dAnimation extends Animation {

    /**
     * The angle at which the flip starts.
     */
    private final float mFromDegrees;

    /**
     * The angle the view will be flipped to.
     */
    private final float mToDegrees;

    /**
     * The center of the flip.
     */
    private final float mCenterX;

    /**
     * The center of the flip.
     */
    private final float mCenterY;

    /**
     * Handles rotating the view.
     */
    private Camera mCamera;

    public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
        this.mFromDegrees = fromDegrees;
        this.mToDegrees = toDegrees;
        this.mCenterX = centerX;
        this.mCenterY = centerY;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        final float fromDegrees = mFromDegrees;
        float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

        final float centerX = mCenterX;
        final float centerY = mCenterY;
        final Camera camera = mCamera;

        final Matrix matrix = transformation.getMatrix();

        // Apply the following transforms:
        //  1. Rotate around the Y axis
        //  2. move the coordinate system to the specific point.
        //
        // When doing animation, post transformations are applied first, then the pre transformations

        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
