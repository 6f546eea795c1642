package app.lifecycle;

/**
 * Marker type: AdRequestBuilder implements it, and no member of it is called.
 */
public interface sm1 {
}
