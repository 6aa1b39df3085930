package com.lorvivel.android.service.stepdetection;

/**
 * Told of each step a detector finds.
 */
public interface StepCallback {

    void onStep();
}
