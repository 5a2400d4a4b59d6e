/*
 * Response handler that forwards each event to the f callback it was built with, and routes
 * failures to a_2.access$21600 together with the client b.
 */
package com.baidu.oauth.sdkbqt.a.a;

import android.os.Looper;

import com.baidu.passbqt.http.HttpResponseHandler;

import java.util.HashMap;

class c extends HttpResponseHandler
{
    final a_2 b;
    final f a;

    c(a_2 client, Looper looper, boolean bg,
        f responseCallback)
    {
        super(looper, bg);
        b = client;
        a = responseCallback;
    }

    @Override
    protected void b()
    {
        a.b();
    }

    @Override
    protected void a(int statusCode, String responseBody, HashMap<String, String> headers)
    {
        // If the callback throws while handling a response, the error goes down the failure path
        // with the same body.
        try {
            a.a(statusCode, responseBody, headers);
        } catch (Throwable tr) {
            a(tr, responseBody);
        }
    }

    @Override
    protected void a(Throwable error, String content)
    {
        a_2.access$21600(b, a, error, content);
    }

    @Override
    protected void a()
    {}
}
