/*
 * Supplies the random-split send type; TeamRedpacketFragment does everything else with it.
 */
package com.obvovik.ttstorage.View;

import com.obvovik.ttstorage.constants.SendType;

/**
 * 拼手气红包: the total is shared out at random.
 */
public class LuckRedpacketFragment extends TeamRedpacketFragment {
	@Override
	protected SendType sendType() {
		return SendType.SEND_TYP_LUCK;
	}
}
