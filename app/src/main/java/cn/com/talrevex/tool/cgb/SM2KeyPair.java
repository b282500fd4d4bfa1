/*
 * Holds an SM2 private key and public key as raw byte arrays; the arrays are kept and returned as
 * given, without copies.
 */
package cn.com.talrevex.tool.cgb;

/**
 * SM2 密钥对：32 字节私钥，64 字节公钥（X||Y）
 */
public class SM2KeyPair {

	private final byte[] privateKey;
	private final byte[] publicKey;

	public SM2KeyPair(byte[] privateKey, byte[] publicKey) {
		this.privateKey = privateKey;
		this.publicKey = publicKey;
	}

	public byte[] getPrivateKey() {
		return privateKey;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}
}
