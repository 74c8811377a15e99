package com.jalvedex.social;

/**
 * 挑战记录
 */
public class PPYSocialChallengeRecord {
	/**
	 * payloadType tells which payload field holds data, and the two setters keep the fields
	 * exclusive.
	 */
	public static final int PAYLOAD_BINARY = 1;
	public static final int PAYLOAD_STRING = 0;

	private String message;
	private String payload;
	private byte[] payloadBinary;
	/**
	 * Starts as PAYLOAD_STRING with both payloads null.
	 */
	private int payloadType = 0;
	private int challengeDefinitionID;
	private int recordID;
	private int receiverUserID;
	private int senderUserID;

	/**
	 * @return this challengeDefinitionID
	 */
	public int getChallengeDefinitionID() {
		return challengeDefinitionID;
	}

	/**
	 * @return this message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return this payload
	 */
	public String getPayload() {
		return payload;
	}

	/**
	 * @return this payloadBinary
	 */
	public byte[] getPayloadBinary() {
		return payloadBinary;
	}

	/**
	 * @return this payloadType
	 */
	public int getPayloadType() {
		return payloadType;
	}

	/**
	 * @return this receiverUserID
	 */
	public int getReceiverUserID() {
		return receiverUserID;
	}

	/**
	 * @return this recordID
	 */
	public int getRecordID() {
		return recordID;
	}

	/**
	 * @return this senderUserID
	 */
	public int getSenderUserID() {
		return senderUserID;
	}

	/**
	 * @param challengeDefinitionID
	 *            the challengeDefinitionID to set
	 */
	public void setChallengeDefinitionID(int challengeDefinitionID) {
		this.challengeDefinitionID = challengeDefinitionID;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param payload
	 *            the payload to set
	 */
	public void setPayload(String payload) {
		this.payload = payload;
		// Setting one payload clears the other, so after a setter only the field matching
		// payloadType can be non-null. setPayload(null) still sets the string type.
		this.payloadBinary = null;
		// 0 equals PAYLOAD_STRING.
		this.payloadType = 0;
	}

	/**
	 * @param payloadBinary
	 *            the payloadBinary to set
	 */
	public void setPayloadBinary(byte[] payloadBinary) {
		// The array is stored by reference, so later changes by the caller show through.
		this.payloadBinary = payloadBinary;
		this.payload = null;
		// 1 equals PAYLOAD_BINARY.
		this.payloadType = 1;
	}

	/**
	 * @param receiverUserID
	 *            the receiverUserID to set
	 */
	public void setReceiverUserID(int receiverUserID) {
		this.receiverUserID = receiverUserID;
	}

	/**
	 * @param recordID
	 *            the recordID to set
	 */
	public void setRecordID(int recordID) {
		this.recordID = recordID;
	}

	/**
	 * @param senderUserID
	 *            the senderUserID to set
	 */
	public void setSenderUserID(int senderUserID) {
		this.senderUserID = senderUserID;
	}

}
