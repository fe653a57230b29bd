// Stand-in for the Facebook SDK's Graph request methods (its servers can't be reached).
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
