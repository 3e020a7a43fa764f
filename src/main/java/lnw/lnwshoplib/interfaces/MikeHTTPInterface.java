package lnw.lnwshoplib.interfaces;

/**
 * Receives the answer of a mikeHTTP request on the main thread.
 */
public class MikeHTTPInterface {
    /**
     * @param result the body, or null when the request failed
     */
    public void onResponse(String result) {
    }
}
