/*
 * Returns one Base64 public key string made by joining two literal parts in order; MainActivity
 * passes it to IabHelper to set up in-app billing.
 */
package com.rallenex.watchbeepad;

public class KeyBuilder {
	
	public static String buildBase64Key() {
	
		String s1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhH7J5qzUeczZG7fzY6NpA6m/8OcSfsGVyPrP8B+AbztFXFX3BhwcQbfrACDP71yvcQ1fY3oHM/bEPYCNps";
		String s2 = "OGmaBcRiFrhupWvrDHKYS5PVupfMRIuVg9wygQ6h5dI9ED8SnJ47sjfTkYVeBhP6jKeI4AFA74mEvyEQGgYRO6lxHZr4dlBW4h4mxcC9WROshqJYvYqSslvj37aogClrQc/UVGuw/c/QXeqGqwQvCobBfI0w53ymtnr15ziDiPn6Qr90ohO8kWnllpL17yHcLPOkHgCP1m1hJif5Xt7pJwmZ+Az6Zjk5HRrLoDIwXmE1mQv8KvFe8YlyjcYBYdpxUXYwIDAQAB";
		return (s1+s2);
	}
}
