/*
 * JSON shape of a finished withdrawal: the denominations from BALANCING_WITHDRAWAL events, stored
 * under "denomination".
 */
package com.telleza.ats;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class WithdrawalResult  {
	
	private List<Denomination> denomination;

	@JsonProperty("denomination")
	public List<Denomination> getDenomination() {
		return denomination;
	}
	public void setDenomination(List<Denomination> list) {
		this.denomination=list;
	}
	
}
