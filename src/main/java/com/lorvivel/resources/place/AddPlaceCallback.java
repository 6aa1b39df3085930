package com.lorvivel.resources.place;

/**
 * The answer of LorvivelApiClient.addPlace: the place as the server added it, or an error code
 * (1: the server refused it or could not be reached).
 */
public interface AddPlaceCallback {
    void onSuccess(PlaceNode place);

    void onFailure(int errorCode);
}
