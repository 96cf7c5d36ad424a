/*
 * Supplies the average-amount send type; TeamRedpacketFragment does everything else with it.
 */
package com.obvovik.ttstorage.View;

import com.obvovik.ttstorage.constants.SendType;

/**
 * 普通红包: every share holds the same amount.
 */
public class AverageRedpacketFragment extends TeamRedpacketFragment {
	@Override
	protected SendType sendType() {
		return SendType.SEND_TYP_AVERAGE;
	}
}
