/*
 * Provides SM2 on the sm2p256v1 curve with keys as raw byte arrays: public-key encryption to a DER
 * sequence and private-key decryption from it, signing and verification with a user ID, extraction
 * of raw keys from DER key structures, and key-pair generation. Each method rebuilds the domain
 * parameters from the shared static curve and creates its own engine or signer, so no state
 * carries over between calls. encrypt passes the engine's C1|C2|C3 output to encodeSM2CipherToDER,
 * and decrypt runs decodeDERSM2Cipher first, so the two converters must stay inverse to each
 * other.
 */
package cn.com.talrevex.tool.cgb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECConstants;

/**
 * 使用BouncyCastle实现SM2生成密钥对、公钥加密、私钥解密、签名、验签
 *
 */
public class SM2Util {
	private static final X9ECParameters sm2p256v1 = GMNamedCurves.getByName("sm2p256v1");// 基于素数域的SM2参数
	/**
	 * Length of the C3 digest, used to split the raw ciphertext.
	 */
	private static final int SM3_DIGEST_LENGTH_32 = 32;
	/**
	 * User ID for the overloads that take no ID; a signature only verifies when the same ID is
	 * given to verifySign.
	 */
	private static final byte[] defaultUserID = "1234567812345678".getBytes();

	/**
	 * 用公钥进行非对称加密
	 *
	 * @param publicKey
	 * @param data
	 * @return
	 * @throws InvalidCipherTextException
	 * @throws IOException
	 */
	public static byte[] encrypt(byte[] publicKey, byte[] data) throws InvalidCipherTextException, IOException {
		// 非压缩公钥为 0x04 + 64字节，长度为64的公钥前面补一个字节0x04
		if (publicKey.length == 64) {
			// generateKeyPair returns bare 64-byte x|y keys; prefixing 0x04 turns them into an
			// uncompressed point that decodePoint accepts, and any other length is passed on
			// unchanged.
			byte[] tmp = new byte[65];
			System.arraycopy(publicKey, 0, tmp, 1, publicKey.length);
			tmp[0] = 0x04;
			publicKey = tmp;
		}

		ECDomainParameters parameters = new ECDomainParameters(sm2p256v1.getCurve(), sm2p256v1.getG(),
				sm2p256v1.getN());
		ECPublicKeyParameters pubKeyParameters = new ECPublicKeyParameters(
				sm2p256v1.getCurve().decodePoint(publicKey), parameters);
		SM2Engine engine = new SM2Engine();
		// A fresh SecureRandom supplies the ephemeral value, so encrypting the same data twice
		// gives different ciphertexts.
		ParametersWithRandom pwr = new ParametersWithRandom(pubKeyParameters, new SecureRandom());

		engine.init(true, pwr);

		// Raw output is 0x04, the 32-byte C1 x, the 32-byte C1 y, C2 as long as data, then the
		// 32-byte C3; 10 bytes of data give 107 bytes.
		byte[] cipher = engine.processBlock(data, 0, data.length);

		// C1|C2|C3 转 DER 编码的 C1|C3|C2
		return encodeSM2CipherToDER(cipher);
	}

	/**
	 * 用私钥进行非对称解密
	 *
	 * @param privateKey
	 * @param encryptedData
	 * @return
	 * @throws InvalidCipherTextException
	 * @throws IOException
	 */
	public static byte[] decrypt(byte[] privateKey, byte[] encryptedData) throws InvalidCipherTextException, IOException {
		ECDomainParameters parameters = new ECDomainParameters(sm2p256v1.getCurve(), sm2p256v1.getG(),
				sm2p256v1.getN());
		// Signum 1 reads the key bytes as unsigned, so a first byte of 0x80 or more still yields a
		// positive scalar.
		ECPrivateKeyParameters priKeyParameters = new ECPrivateKeyParameters(new BigInteger(1, privateKey), parameters);
		SM2Engine engine = new SM2Engine();
		engine.init(false, priKeyParameters);
		// DER 编码的 C1|C3|C2 转 C1|C2|C3
		byte[] cipher = decodeDERSM2Cipher(encryptedData);
		// processBlock throws InvalidCipherTextException when the C3 check fails, for example with
		// the wrong key or altered ciphertext.
		return engine.processBlock(cipher, 0, cipher.length);
	}

	/**
	 * 用私钥签名
	 *
	 * @param sourceData
	 * @return
	 * @throws CryptoException
	 */
	public static byte[] sign(byte[] privateKey, byte[] sourceData) throws CryptoException {
		return sign(defaultUserID, privateKey, sourceData);
	}

	/**
	 * 用私钥签名
	 *
	 * @param userId
	 * @param sourceData
	 * @return
	 * @throws CryptoException
	 */
	public static byte[] sign(byte[] userId, byte[] privateKey, byte[] sourceData) throws CryptoException {
		ECDomainParameters parameters = new ECDomainParameters(sm2p256v1.getCurve(), sm2p256v1.getG(),
				sm2p256v1.getN());
		ECPrivateKeyParameters priKeyParameters = new ECPrivateKeyParameters(new BigInteger(1, privateKey), parameters);
		SM2Signer signer = new SM2Signer();
		CipherParameters param = null;
		ParametersWithRandom pwr = new ParametersWithRandom(priKeyParameters, new SecureRandom());
		// With a null userId the parameters go to SM2Signer without an ID; such a signature is
		// checked by also passing null to verifySign.
		if (userId != null) {
			param = new ParametersWithID(pwr, userId);
		} else {
			param = pwr;
		}
		signer.init(true, param);
		signer.update(sourceData, 0, sourceData.length);
		return signer.generateSignature();
	}

	/**
	 * 用公钥检验签名
	 *
	 * @param sourceData
	 * @param signData
	 * @return
	 */
	public static boolean verifySign(byte[] publicKey, byte[] sourceData, byte[] signData) {
		return verifySign(defaultUserID, publicKey, sourceData, signData);
	}

	/**
	 * 用公钥检验签名
	 *
	 * @param userId
	 * @param sourceData
	 * @param signData
	 * @return
	 */
	public static boolean verifySign(byte[] userId, byte[] publicKey, byte[] sourceData, byte[] signData) {

		// 非压缩公钥为 0x04 + 64字节，长度为64的公钥前面补一个字节0x04
		if (publicKey.length == 64) {
			// Same 64-to-65-byte widening as in encrypt, so keys from generateKeyPair work here
			// too.
			byte[] tmp = new byte[65];
			System.arraycopy(publicKey, 0, tmp, 1, publicKey.length);
			tmp[0] = 0x04;
			publicKey = tmp;
		}
		ECDomainParameters parameters = new ECDomainParameters(sm2p256v1.getCurve(), sm2p256v1.getG(),
				sm2p256v1.getN());
		ECPublicKeyParameters pubKeyParameters = new ECPublicKeyParameters(
				sm2p256v1.getCurve().decodePoint(publicKey), parameters);
		SM2Signer signer = new SM2Signer();
		CipherParameters param = null;

		if (userId != null) {
			param = new ParametersWithID(pubKeyParameters, userId);
		} else {
			param = pubKeyParameters;
		}
		signer.init(false, param);
		signer.update(sourceData, 0, sourceData.length);
		// Returns false when the signature does not match the data, key and user ID together.
		return signer.verifySignature(signData);
	}

	/**
	 * 获取公钥
	 *
	 * @param derData
	 * @return
	 */
	public static byte[] getPublicKey(byte[] derData) {
		// derData is a DER SubjectPublicKeyInfo; its bit-string content is the encoded point, 65
		// bytes starting 0x04 for an uncompressed key, which encrypt and verifySign take as is.
		SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(derData);
		return info.getPublicKeyData().getBytes();
	}

	/**
	 * 获取私钥
	 *
	 * @param derData
	 * @return
	 */
	public static byte[] getPrivateKey(byte[] derData) throws IOException {

		PrivateKeyInfo pinfo = PrivateKeyInfo.getInstance(derData);

		// The PKCS#8 wrapper holds an SEC1 ECPrivateKey whose key field is the scalar d.
		ECPrivateKey cpk = ECPrivateKey.getInstance(pinfo.parsePrivateKey());

		// toByteArray is two's complement, so d can come out as 33 bytes with a leading 00 sign
		// byte, or as fewer than 32 bytes when its high bytes are zero.
		byte[] bytes = cpk.getKey().toByteArray();

		// 如果正好是32字节返回
		if (bytes.length == 32) {
			return bytes;
		}
		// A 33-byte array starting 00 gives start 1 and count 32, copied whole; a 31-byte array
		// gives count 31, copied into tmp[1..31] with tmp[0] left 0. More than 32 significant
		// bytes returns null.
		int start = bytes[0] == 0 ? 1 : 0;
		int count = bytes.length - start;

		if (count > 32) {
			return null;
		}

		byte[] tmp = new byte[32];
		System.arraycopy(bytes, start, tmp, tmp.length - count, count);

		return tmp;
	}

	/**
	 * 生成密钥对
	 */
	public static SM2KeyPair generateKeyPair() {
		ECDomainParameters parameters = new ECDomainParameters(sm2p256v1.getCurve(), sm2p256v1.getG(),
				sm2p256v1.getN());
		KeyGenerationParameters kgp = new ECKeyGenerationParameters(parameters, new SecureRandom());
		ECKeyPairGenerator ecKeyPairGenerator = new ECKeyPairGenerator();
		ecKeyPairGenerator.init(kgp);
		ECPrivateKeyParameters ecpriv = null;
		ECPublicKeyParameters ecpub = null;

		// 直到私钥落在 (0, n) 区间内为止
		do {
			// Draws again until d lies strictly between 0 and the curve order n.
			AsymmetricCipherKeyPair keypair = ecKeyPairGenerator.generateKeyPair();
			ecpriv = (ECPrivateKeyParameters) keypair.getPrivate();
			ecpub = (ECPublicKeyParameters) keypair.getPublic();
		} while (ecpriv == null || ecpriv.getD().equals(ECConstants.ZERO)
				|| ecpriv.getD().compareTo(sm2p256v1.getN()) >= 0 || ecpriv.getD().signum() <= 0);

		// Each value is forced to 32 bytes, and the public key is x followed by y without the 0x04
		// prefix, which is why encrypt and verifySign widen 64-byte keys.
		byte[] privKey = formartBigNum(ecpriv.getD(), 32);
		byte[] pubxKey = formartBigNum(ecpub.getQ().getAffineXCoord().toBigInteger(), 32);
		byte[] pubyKey = formartBigNum(ecpub.getQ().getAffineYCoord().toBigInteger(), 32);

		byte[] pubKey = new byte[pubxKey.length + pubyKey.length];
		System.arraycopy(pubxKey, 0, pubKey, 0, pubxKey.length);
		System.arraycopy(pubyKey, 0, pubKey, pubxKey.length, pubyKey.length);

		return new SM2KeyPair(privKey, pubKey);

	}

	/**
	 * C1|C2|C3 转 DER 编码的 C1|C3|C2
	 *
	 * @param cipher
	 *            C1|C2|C3
	 * @return DER 编码的 C1|C3|C2
	 * @throws IOException
	 */
	public static byte[] encodeSM2CipherToDER(byte[] cipher) throws IOException {

		int startPos = 1;
		// For the 256-bit field this is (256 + 7) / 8 = 32 bytes per coordinate.
		int curveLength = (sm2p256v1.getCurve().getFieldSize() + 7) / 8;
		int digestLength = SM3_DIGEST_LENGTH_32;

		byte[] c1x = new byte[curveLength];
		System.arraycopy(cipher, startPos, c1x, 0, c1x.length);
		startPos += c1x.length;

		byte[] c1y = new byte[curveLength];
		System.arraycopy(cipher, startPos, c1y, 0, c1y.length);
		startPos += c1y.length;

		// C2 gets whatever remains after the flag byte, both coordinates and C3: a 107-byte input
		// gives 107 - 1 - 32 - 32 - 32 = 10 bytes, and input under 97 bytes throws
		// NegativeArraySizeException.
		byte[] c2 = new byte[cipher.length - c1x.length - c1y.length - 1 - digestLength];
		System.arraycopy(cipher, startPos, c2, 0, c2.length);
		startPos += c2.length;

		byte[] c3 = new byte[digestLength];
		System.arraycopy(cipher, startPos, c3, 0, c3.length);

		ASN1Encodable[] arr = new ASN1Encodable[4];

		// The coordinates become unsigned ASN.1 INTEGERs, so their DER form may lose leading zero
		// bytes or gain a 00 sign byte; decodeDERSM2Cipher pads or trims them back to 32.
		arr[0] = new ASN1Integer(new BigInteger(1, c1x));
		if (new BigInteger(1, c1x).toByteArray().length < 32) {
			System.out.println("");
		}
		arr[1] = new ASN1Integer(new BigInteger(1, c1y));
		// C3 is placed before C2, giving the C1|C3|C2 order inside the sequence.
		arr[2] = new DEROctetString(c3);
		arr[3] = new DEROctetString(c2);

		DERSequence ds = new DERSequence(arr);

		return ds.getEncoded("DER");
	}

	/**
	 * DER 编码的 C1|C3|C2 转 C1|C2|C3
	 *
	 * @param derCipher
	 *            DER 编码的 C1|C3|C2
	 * @return C1|C2|C3
	 * @throws IOException
	 */
	public static byte[] decodeDERSM2Cipher(byte[] derCipher) throws IOException {

		ByteArrayInputStream bis = new ByteArrayInputStream(derCipher);
		ASN1InputStream dis = new ASN1InputStream(bis);

		// Expects a SEQUENCE of two INTEGERs followed by two OCTET STRINGs; any other shape fails
		// with ClassCastException.
		ASN1Sequence as = (ASN1Sequence) dis.readObject();

		byte[] c1x = ((ASN1Integer) as.getObjectAt(0)).getValue().toByteArray();
		byte[] c1y = ((ASN1Integer) as.getObjectAt(1)).getValue().toByteArray();
		byte[] c3 = ((DEROctetString) as.getObjectAt(2)).getOctets();
		byte[] c2 = ((DEROctetString) as.getObjectAt(3)).getOctets();

		dis.close();

		int pos = 0;
		int curveLength = (sm2p256v1.getCurve().getFieldSize() + 7) / 8;
		// Rebuilds the raw layout: one flag byte, two 32-byte coordinates, then C2 and C3 in that
		// order as SM2Engine expects.
		byte[] cipherText = new byte[1 + curveLength * 2 + c2.length + c3.length];
		byte uncompressedFlag = 0x04;

		cipherText[0] = uncompressedFlag;
		pos++;

		// A 33-byte x with a leading 00 keeps its last 32 bytes; a 31-byte x is copied one byte to
		// the right, leaving a zero pad byte in front.
		if (c1x.length >= curveLength) {
			System.arraycopy(c1x, c1x.length - curveLength, cipherText, pos, curveLength);
		} else {
			System.arraycopy(c1x, 0, cipherText, pos + curveLength - c1x.length, c1x.length);
		}

		pos += curveLength;

		if (c1y.length >= curveLength) {
			System.arraycopy(c1y, c1y.length - curveLength, cipherText, pos, curveLength);
		} else {
			System.arraycopy(c1y, 0, cipherText, pos + curveLength - c1y.length, c1y.length);
		}

		pos += curveLength;

		System.arraycopy(c2, 0, cipherText, pos, c2.length);
		pos += c2.length;

		System.arraycopy(c3, 0, cipherText, pos, c3.length);

		return cipherText;
	}

	/**
	 * Returns d or a coordinate as exactly needLength big-endian bytes: longer arrays keep their
	 * low-order bytes, which drops a sign byte, and shorter ones are left-padded with zeros.
	 */
	private static byte[] formartBigNum(BigInteger bg, int needLength) {
		byte[] tmp = new byte[needLength];
		byte[] bgByte = bg.toByteArray();
		if (bgByte == null) {
			return null;
		}

		if (bgByte.length > needLength) {
			System.arraycopy(bgByte, bgByte.length - needLength, tmp, 0, needLength);
		} else if (bgByte.length == needLength) {
			tmp = bgByte;
		} else {
			System.arraycopy(bgByte, 0, tmp, needLength - bgByte.length, bgByte.length);
		}
		return tmp;

	}

}
