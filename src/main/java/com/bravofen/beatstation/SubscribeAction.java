package com.bravofen.beatstation;

import app.core.SubscribeFragment;

public class SubscribeAction implements ConfirmDialog.ConfirmListener
{
    public final PadFragment fragment;

    public SubscribeAction(PadFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * The result of getActivity() must be a MainActivity. The subscribe screen is pushed under the tag
     * "subscribe".
     */
    @Override
    public void onConfirm()
    {
        ((MainActivity) fragment.getActivity()).pushFragment(new SubscribeFragment(), "subscribe");
    }
}
