package com.zaltavik.analysis.request;

/**
 * Told how a BaseParams request ended: onSuccess when the server answered, with the body (or
 * StringConstants.httpErrorPrefix and the code when it is not 200) and the HTTP code; onFailure when
 * no answer came, with StringConstants.httpExceptionPrefix and the error.
 */
public interface ReporterListener {
    void onSuccess(String response, int code);

    void onFailure(String response, int code);
}
