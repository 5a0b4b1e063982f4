/*
 * Single-method hook that maps one OkHttp request body to another.
 */
package app.fileuri;

import okhttp3.RequestBody;

public interface RequestBodyTransform {

    RequestBody transform(RequestBody fileRequestBody);

}
