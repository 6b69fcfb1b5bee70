/*
 * Callback bound to a RequestContext that receives responses and compares consecutive ones.
 */
package callbacks.context;

import requests.RequestContext;

public interface ContextCallback<R> {

    void accept(Object response);

    boolean matches(Object previousResponse, Object currentResponse);

    RequestContext getContext();
}
