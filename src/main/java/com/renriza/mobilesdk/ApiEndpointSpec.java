/*
 * Pairs an HTTP method with a URL template; format fills the template's placeholders from string
 * parameters.
 */
package com.renriza.mobilesdk;

class ApiEndpointSpec {

    enum HttpMethod {GET, POST, PUT, DELETE}

    private HttpMethod getMethod;
    private String template;

    ApiEndpointSpec(HttpMethod method, String template) {
        getMethod = method;
        this.template = template;
    }

    HttpMethod getMethod() {
        return getMethod;
    }

    /**
     * Null params return the template unchanged instead of passing it through String.format.
     */
    String format(String... params) {
        return (params != null) ? String.format(template, (Object[]) params) : template;
    }

}
