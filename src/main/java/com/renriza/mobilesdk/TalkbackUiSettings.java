/*
 * Holds the talkback effect setting a device's UI uses, under the JSON key "effect"; the effect is
 * null when unset.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renriza.im.TalkbackManager;

public class TalkbackUiSettings {
	@Expose @SerializedName("effect") private TalkbackManager.TalkbackEffect effect;

	public TalkbackManager.TalkbackEffect getEffect() {
		return effect;
	}

	public void setEffect(TalkbackManager.TalkbackEffect effect) {
		this.effect = effect;
	}
}
