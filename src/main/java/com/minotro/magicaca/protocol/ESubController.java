/*
 * Host services: a popup with a message, button label and id, a version string, a Volley JSON
 * request, back and jump navigation, and starting or stopping EActionNode actions.
 */
package com.minotro.magicaca.protocol;

import com.android.volley.Response;
import com.minotro.magicaca.entry.EActionNode;

import java.util.List;

import org.json.JSONObject;

public interface ESubController {
    void showPopMessage(String message, String buttonName, int id);

    String getVersion();

    void sendHttp(String cmd, JSONObject param, Response.Listener<JSONObject> successHandler, Response.ErrorListener errorHandler);

    void backToLastPage();

    void jumpToPage(Class pageClass);

    void triggerAction(List<EActionNode> nodes);

    void triggerStopAction();
}
