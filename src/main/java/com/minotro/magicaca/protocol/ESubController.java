package com.minotro.magicaca.protocol;

import com.android.volley.Response;
import com.minotro.magicaca.entry.EActionNode;

import java.util.List;

import org.json.JSONObject;

/**
 * Services a page asks of its host: popup messages, Volley HTTP with JSON bodies, navigation, and
 * sending or stopping action nodes.
 */
public interface ESubController {
    void showPopMessage(String title, String content, int code);

    String getVersion();

    void sendHttp(String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener);

    void backToLastPage();

    void jumpToPage(Class pageClass);

    void triggerAction(List<EActionNode> nodes);

    void triggerStopAction();
}
