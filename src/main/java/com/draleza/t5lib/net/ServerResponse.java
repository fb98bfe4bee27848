package com.draleza.t5lib.net;

import com.draleza.t5lib.JSON;

/**
 * Answer of one server call, delivered on the main thread.
 */
public interface ServerResponse {
    /**
     * The body: an object, an array (for list answers) or an empty object.
     */
    void onSuccess(JSON response);

    /**
     * statusCode is 0 when the server could not be reached; errorResponse always wraps an object,
     * normally {"error": "..."}.
     */
    void onFailure(int statusCode, JSON errorResponse);
}
