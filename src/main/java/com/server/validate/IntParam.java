/*
 * Carries a single int, param, written and read as one int through BufferBuilder; kickSysCheat
 * uses it to send a cheat code.
 */
package com.server.validate;

import com.game.params.BufferBuilder;
import com.game.params.IProtocol;

public class IntParam implements IProtocol{


	public int param;


	@Override
	public void decode(BufferBuilder bb) {
		 param = bb.getInt();
	}

	@Override
	public void encode(BufferBuilder bb) {
		bb.putInt(param);

	}

	@Override
	public String toString() {
		return new StringBuilder("包含1个int类型的vo(IntParam):int参数(").append(param).append(")").toString();
	}
}
