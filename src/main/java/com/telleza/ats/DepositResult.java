/*
 * JSON shape of a finished deposit: the denominations parsed from BALANCING_DEPOSIT and
 * BALANCING_WITHDRAWAL events, plus refusal notifications, written by DepositService and served by
 * the result endpoint.
 */
package com.telleza.ats;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class DepositResult  {
	
	private List<Denomination> denomination_in;

	private List<Denomination> denomination_out;

	private List<String> notification;

	/**
	 * Jackson writes these lists under the snake_case names; notification has no annotation and
	 * appears under its getter name.
	 */
	@JsonProperty("denomination_in")
	public List<Denomination> getDenominationIn() {
		return denomination_in;
	}
	public void setDenominationIn(List<Denomination> list) {
		this.denomination_in=list;
	}
	@JsonProperty("denomination_out")
	public List<Denomination> getDenominationOut() {
		return denomination_out;
	}
	public void setDenominationOut(List<Denomination> list) {
		this.denomination_out=list;
	}

	public List<String> getNotification() {
		return notification;
	}

	public void setNotification(List<String> list) {
		this.notification=list;
	}
	
}
