/*
 * Wraps a password text and a flag telling whether the text is AES ciphertext in Base64.
 * encryptPassword converts the text in place. The two getters convert on demand and leave the
 * state alone, so either form can be read whichever is stored. equals and hashCode both go through
 * the encrypted form, so they depend on crypt giving the same output for the same input.
 */
package com.dratetro.dms.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password, kept either as entered or encrypted. The encryption is reversible and deterministic,
 * so two passwords are equal when their encrypted values are. A new Password() is empty, the
 * default administrator password.
 */
public class Password extends DMSBase {

	private static final long serialVersionUID = 1L;

	/**
	 * One fixed key, the ASCII bytes of a constant string, serves both directions, so whatever
	 * crypt encrypts here it can decrypt here.
	 */
	private static final SecretKeySpec KEY =
			new SecretKeySpec("dms.broker.pwkey".getBytes(StandardCharsets.US_ASCII), "AES");

	private String iPassword;
	private boolean iEncrypted;

	public Password() {
		this("");
	}

	public Password(String password) {
		iPassword = password;
	}

	public boolean isEncrypted() {
		return iEncrypted;
	}

	/**
	 * Changes only the flag, never the text, so the caller must keep the two in agreement.
	 */
	public void setEncrypted(boolean encrypted) {
		iEncrypted = encrypted;
	}

	/** Encrypts the value in place; a value already encrypted is left alone. */
	public void encryptPassword() {
		if (!iEncrypted) {
			iPassword = crypt(Cipher.ENCRYPT_MODE, iPassword);
			iEncrypted = true;
		}
	}

	public String getEncryptedPassword() {
		return iEncrypted ? iPassword : crypt(Cipher.ENCRYPT_MODE, iPassword);
	}

	public String getUnencryptedPassword() {
		return iEncrypted ? crypt(Cipher.DECRYPT_MODE, iPassword) : iPassword;
	}

	/** True when the password, unencrypted, is not empty. */
	public boolean isValid() {
		String password = getUnencryptedPassword();
		return password != null && password.length() > 0;
	}

	@Override
	public boolean equals(Object other) {
		// A plain and an encrypted Password of the same text are equal, because the plain one is
		// encrypted on the fly for the comparison.
		return other instanceof Password
				&& String.valueOf(getEncryptedPassword()).equals(((Password) other).getEncryptedPassword());
	}

	@Override
	public int hashCode() {
		return String.valueOf(getEncryptedPassword()).hashCode();
	}

	@Override
	public String toString() {
		// Shows only which form is held, never the value.
		return "Password(" + (iEncrypted ? "encrypted" : "plain") + ")";
	}

	private static String crypt(int mode, String text) {
		if (text == null) {
			return null;
		}
		try {
			// ECB mode takes no IV, so a given text always yields the same Base64 ciphertext.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, KEY);
			if (mode == Cipher.ENCRYPT_MODE) {
				return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			}
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("Password cannot be " + (mode == Cipher.ENCRYPT_MODE ? "encrypted" : "decrypted"), e);
		}
	}
}
