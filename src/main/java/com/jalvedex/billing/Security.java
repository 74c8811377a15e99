/*
 * Keeps a static set of the nonces that generateNonce issues, and parses the signed purchase data
 * that comes back with them. verifyPurchase accepts the data only while its nonce is in the set.
 * It turns the orders into VerifiedPurchase objects, passes the data, the signature and every
 * product id to the current billing object's verifyPurchases, and then removes the nonce.
 * generatePublicKey and verify handle RSA public keys and SHA1withRSA signatures.
 */
package com.jalvedex.billing;

import android.text.TextUtils;
import android.util.Log;

import com.jalvedex.billing.Consts.PurchaseState;
import com.jalvedex.core.Base64;
import com.jalvedex.core.Base64DecodingException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods: nonce bookkeeping, public key parsing,
 * signature checks and parsing of purchase data.
 */
public class Security {
    private static final String TAG = "Security";

    /**
     * A nonce is added when issued and removed only after a successful verifyPurchase, so a nonce
     * whose data never returns stays in the set.
     */
    private static HashSet<Long> knownNonces = new HashSet<Long>();

    /**
     * Generates a nonce (a random number used once).
     */
    public static long generateNonce() {
        long nonce = random.nextLong();
        knownNonces.add(nonce);
        return nonce;
    }
    
    /**
     * Decodes a Base64 X.509 key. Bad Base64 or a bad key spec becomes IllegalArgumentException,
     * and a missing RSA algorithm becomes RuntimeException.
     */
    public static PublicKey generatePublicKey(String key) {
        try {
            byte[] decodedKey = Base64.decode(key);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        } catch (Base64DecodingException e) {
            Log.e(TAG, "Base64 decoding failed.");
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean isNonceKnown(long nonce) {
        return knownNonces.contains(nonce);
    }

    public static void removeNonce(long nonce) {
        knownNonces.remove(nonce);
    }
    
    /**
     * Returns true only when the Base64-decoded signature matches the data bytes under the key;
     * every caught failure is logged and gives false.
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update( signedData.getBytes() );
            if (!sig.verify(Base64.decode(signature))) {
                Log.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        } catch (Base64DecodingException e) {
            Log.e(TAG, "Base64 decoding failed.");
        }
        return false;
    }

    /**
     * Parses the signed purchase data, checks its nonce, passes the product ids
     * on for verification and returns the purchases found in it.
     *
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        if (signedData == null) {
            Log.e(TAG, "data is null");
            return null;
        }
        // verified means only that a non-empty signature string was supplied.
        boolean verified = !TextUtils.isEmpty(signature);
        
        JSONObject json;
        long nonce;        
        JSONArray orders;
        int numOrders;
        ArrayList<String> productids = new ArrayList<String>();
                
        try {
            json = new JSONObject(signedData);
            // A missing nonce reads as 0, and a missing orders array gives zero iterations.
            nonce = json.optLong("nonce");
            orders = json.optJSONArray("orders");
            numOrders = orders != null ? orders.length() : 0;
        } catch (JSONException e) {
            return null;
        }
        // Data whose nonce was already removed by an earlier call is turned away here, so the same
        // data cannot be accepted twice.
        if (!Security.isNonceKnown(nonce)) {
            Log.w(TAG, "Nonce not found: " + nonce);
            return null;
        }
        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        try {
            for (int i = 0; i < numOrders; i++) {
                JSONObject jElement = orders.getJSONObject(i);
                int response = jElement.getInt("purchaseState");
                PurchaseState purchaseState = PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                // purchaseState, productId, packageName and purchaseTime are required: if any is
                // missing, JSONException makes the method return null and keeps the nonce.
                jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                String orderId = jElement.optString("orderId", "");
                String notifyId = null;
                if (jElement.has("notificationId")) {
                    notifyId = jElement.getString("notificationId");
                }
                // Every order's product id is collected, including purchased orders left out of
                // the result below.
                productids.add(productId);
                
                // Purchased orders are only returned here when a signature came with the data.
                if (purchaseState == PurchaseState.PURCHASED && !verified) {
                	continue;
                }
                purchases.add(
                		new VerifiedPurchase(purchaseState, notifyId, productId, orderId, purchaseTime));
            } 
            // Runs even when no order was kept; with the no-op billing object this call does
            // nothing.
            PPYBillingManager.getBilling().verifyPurchases(signedData, signature, productids);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception: ", e);
            return null;
        }        
        removeNonce(nonce);
        return purchases;
    }

    /**
     * Stores only the notification id; the other constructor arguments are not kept.
     */
    public static class VerifiedPurchase {
        public String notificationId;
		public VerifiedPurchase(PurchaseState purchaseState,
				String notifyId, String productId, String orderId,
				long purchaseTime) {
			notificationId = notifyId;
		}        
    }
    
    /**
     * Initialized when the class loads, before any call to generateNonce, even though it is
     * declared last.
     */
    private static final SecureRandom random = new SecureRandom();
   
}
