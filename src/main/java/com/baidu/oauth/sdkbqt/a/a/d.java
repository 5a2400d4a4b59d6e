/*
 * Response handler that passes events to callback a and, on failure, can replay the same request
 * once through h.a, using the arguments it keeps in fields b to g. Whether it retries depends on
 * the client flag h.c. It clears that flag before retrying, so a failure of the replay is reported
 * via a_2.access$21600 instead of triggering another retry.
 */
package com.baidu.oauth.sdkbqt.a.a;

import android.os.Looper;

import com.baidu.passbqt.http.HttpErrorException;
import com.baidu.passbqt.http.HttpResponseHandler;

import java.util.HashMap;
import java.util.List;

class d extends HttpResponseHandler
{

    final a_2 h;
    final f a;
    final String b;
    final g c;
    final HashMap d;
    final List e;
    final String f;
    final int g;

    d(a_2 client, Looper looper, boolean bg,
                         f responseCallback, String url1, g requestparams, HashMap headers1, List list, String s,
                         int i)
    {
        super(looper, bg);
        h = client;
        a = responseCallback;
        b = url1;
        c = requestparams;
        d = headers1;
        e = list;
        f = s;
        g = i;
    }

    @Override
    protected void b()
    {
        a.b();
    }

    @Override
    protected void a(int statusCode, String responseBody, HashMap<String, String> headers)
    {
        a.a(statusCode, responseBody, headers);
    }

    @Override
    protected void a(Throwable error, String content)
    {
        // A 304 answer disables the single retry
        if ((error instanceof HttpErrorException) && ((HttpErrorException)error).a == 304)
        {
            h.c = false;
        }
        // The flag lives on the shared client object, so clearing it here also changes what any
        // other handler reading h.c sees.
        if (h.c)
        {
            h.c = false;
            h.a(b, c, d, e, f, g, a);
        } else
        {
            a_2.access$21600(h, a, error, content);
        }
    }

    @Override
    protected void a()
    {}
}
