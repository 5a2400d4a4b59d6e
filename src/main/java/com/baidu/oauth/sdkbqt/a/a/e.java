/*
 * Response handler like d, but it replays through h.b and has no 304 check, so any failure is
 * retried once while the client flag h.c is set. Because h.c is cleared before the replay, a
 * failure of the replay goes to a_2.access$21600.
 */
package com.baidu.oauth.sdkbqt.a.a;

import android.os.Looper;

import com.baidu.passbqt.http.HttpResponseHandler;

import java.util.HashMap;
import java.util.List;

class e  extends HttpResponseHandler
{

    final a_2 h;
    final f a;
    final String b;
    final g c;
    final HashMap d;
    final List e;
    final String f;
    final int g;

    e(a_2 client, Looper looper, boolean bg,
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
        // Retry once before reporting the failure
        if (h.c)
        {
            // Clearing the flag first stops a failing replay from looping; fields b to g repeat
            // the original arguments in their original order.
            h.c = false;
            h.b(b, c, d, e, f, g, a);
        } else
        {
            a_2.access$21600(h, a, error, content);
        }
    }

    @Override
    protected void a()
    {}
}
