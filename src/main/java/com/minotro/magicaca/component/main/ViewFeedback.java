/*
 * A feedback form that inflates a layout with feedback and contact fields plus submit and back
 * buttons. Navigation, messages and networking all go through the ESubController given to
 * setRootController, which must be set before either button is tapped. Submit rejects empty
 * feedback text; otherwise it packs brand, app version, feedback and contact into a JSON object
 * and sends it as set_feedback. The Volley success listener shows a success message and empties
 * both fields, and the error listener shows a failure message and keeps the text.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.protocol.ESubController;
import com.minotro.magicaca.tool.ETool;

import org.json.JSONObject;

public class ViewFeedback extends EBaseView
{
    private ESubController m_controller = null;

    private EditText m_inputFeedback = null;
    private EditText m_inputContact = null;
    private Button m_btnSubmit = null;
    private Button m_btnBack = null;

    /**
     * Guards doInit so the children and listeners are created once per instance.
     */
    private boolean hasInit = false;

    public ViewFeedback(Context context)
    {
        super(context);
        doInit();
    }

    public ViewFeedback(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        doInit();
    }

    public void setRootController(ESubController controller)
    {
        m_controller = controller;
    }

    private void doInit()
    {
        if(hasInit == false)
        {
            hasInit = true;
            initChildren();
            initEventListener();
        }
    }

    private void initChildren()
    {
        View rootView = LayoutInflater.from(ctx).inflate(R.layout.comp_feed_back, null);

        // MATCH_PARENT is set by hand because the layout was inflated with no parent, which drops
        // its root size attributes.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        rootView.setLayoutParams(params);

        addView(rootView);

        m_inputContact = (EditText)rootView.findViewById(R.id.feedback_input_contact);
        m_inputFeedback = (EditText)rootView.findViewById(R.id.feedback_input_feedback);
        m_btnSubmit = (Button)rootView.findViewById(R.id.feedback_btn_submit);
        m_btnBack = (Button)rootView.findViewById(R.id.feedback_btn_back);
    }

    private void initEventListener()
    {
        m_btnBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_controller.backToLastPage();
            }
        });

        m_btnSubmit.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String feedback = m_inputFeedback.getText().toString();
                final String contact = m_inputContact.getText().toString();

                // Only the feedback text is required; an empty contact is sent as an empty string.
                if(feedback.isEmpty())
                {
                    m_controller.showPopMessage(getString(R.string.feedback_input_empty), getString(R.string.feedback_ok), -1);
                }
                else
                {
                    // JSONObject.put can throw JSONException; any exception here is only printed,
                    // so the user sees no message in that case.
                    try
                    {
                        final String brand = ETool.getBrand();
                        final String ver = m_controller.getVersion();

                        JSONObject param =new JSONObject();
                        param.put("brand", brand);
                        param.put("version", ver);
                        param.put("feedback", feedback);
                        param.put("contact", contact);

                        m_controller.sendHttp("set_feedback", param,
                                new Response.Listener<JSONObject>()
                                {
                                    @Override
                                    public void onResponse(JSONObject jsonObject)
                                    {
                                        m_controller.showPopMessage(getString(R.string.feedback_submit_success), getString(R.string.feedback_ok), 3);
                                        // This runs when the response arrives later, so the fields
                                        // may have been edited since submit; they are cleared
                                        // regardless.
                                        m_inputContact.setText("");
                                        m_inputFeedback.setText("");
                                    }
                                },
                                new Response.ErrorListener()
                                {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError)
                                    {
                                        m_controller.showPopMessage(getString(R.string.feedback_submit_fail), getString(R.string.feedback_ok), -1);
                                    }
                                }
                        );
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }
}
