package com.torbetix.select.merchant;

import com.torbetix.protocols.crypto.CryptoException;
import com.torbetix.protocols.crypto.KeyStore;
import com.torbetix.protocols.crypto.NoKeysException;
import com.torbetix.protocols.crypto.RemoteKeyStore;
import com.torbetix.select.MerchInstInfo;
import com.torbetix.select.SelectDefs;
import com.torbetix.select.SelectException;
import com.torbetix.util.PropertiesIOException;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Hashtable;

/**
 * Handles initialisation callbacks. A request carrying "mii" gets an installation info exchange;
 * any other request gets first-time key setup.
 */
public class TorbeTixInitHandler implements SelectProcessor, SelectDefs {
    public static String RCS_REVISION="$Revision: 1.13 $";

    public boolean initialise(String initString) {
        return true;
    }

    /**
     * Synchronized so two initialisations through this handler cannot create key pairs at the same
     * time.
     */
    public synchronized void process(SelectCallbackContext context) {
        MerchantKeyStore mks = null;

        // Check if an mii might be sent
        if (context.hasRequestParameter("mii")) {
            // An mii exchange skips key setup entirely.
            doMerchInstInfoComm(context);
            return;
        }

        long installID = context.getInstallationID();

        try {
            mks = new MerchantKeyStore(installID);

            // Check for existing merchant info and return error if found
            mks.getCurrentKeyTag();
            // If getCurrentKeyTag returns normally, keys already exist. A new merchant takes the
            // NoKeysException path instead.
            context.callbackFailed(
                new SelectException("Merchant already Initialised"));
        } catch (NoKeysException nke) {
            // Installation info is set up only after the keys were set up successfully.
            if (doKeyInitialisation(mks, context)) {
                doInstallationInitialisation(context);
            }
        } catch (CryptoException ce) {
            context.callbackFailed(
                new SelectException(ce, "Failed to initialise crypto"));
        } catch (SelectException se){
            context.callbackFailed(new SelectException(se, "Failed to get WCCKeyStore"));
        }

    }

    /**
     * Returns true when the keys were set up; on failure the callback has already been failed.
     */
    boolean doKeyInitialisation(MerchantKeyStore mks, SelectCallbackContext context) {
        // The WCC key arrives as REP_Lines parameters key0, key1 and so on. The merchant key is
        // sent back in the same layout.
        String[] wccKey = new String[KeyStore.REP_Lines];
        RemoteKeyStore wks = new WCCKeyStore();
        String tag = null;

        // Extract WCC's Key
        try {
            // For all lines of the WCC Public Key
            for (int i = 0; i < KeyStore.REP_Lines; i++) {
                // Read the WCC's Public Key lines
                wccKey[i]= context.getRequestParameter("key"+i);
            }
            // Extract the WCC Public Key and add it to the WCC key store
            wks.addPublicKey((PublicKey)KeyStore.keyInput(wccKey),context.getRequestParameter("keyTag"));

            // Create Merchant's Key pair
            mks.createNewPair();

            // Get the tag of the current pair
            tag = mks.getCurrentKeyTag();

            // Send back Merchant's Public Key to WCC
            String[] key = KeyStore.keyOutput(mks.getPublicKey(tag),false);
            for(int i=0;i<KeyStore.REP_Lines;i++) {
                context.addResponseParameter("key"+i,key[i]);
            }
            context.addResponseParameter("keyTag",tag);
            // Milliseconds since the epoch at the time of sending.
            context.addResponseParameter("updatetime", Long.toString(System.currentTimeMillis()));
            return true;
        }
        catch (NoKeysException nke) {
            // Raised when the new pair's tag or public key cannot be read after createNewPair.
            context.callbackFailed(new SelectException(nke, "Failed to create keys"));
            return false;
        }
        catch (CryptoException ce) {
            context.callbackFailed(new SelectException(ce, "Process failed"));
            return false;
        }
        catch (ClassCastException ce) {
            // Raised by the PublicKey cast when keyInput returns some other kind of key.
            context.callbackFailed(new SelectException(ce, "Key given is not public"));
            return false;
        }
    }

    void doInstallationInitialisation(SelectCallbackContext context) {
        try {
            MerchantInfo.initMerchantInfo(context.getInstallationID());
        }
        catch (PropertiesIOException pioe) {
            context.callbackFailed(new SelectException(pioe, "MerchantInfo init failed"));
            return;
        } catch (SelectException se){
            context.callbackFailed(new SelectException(se, "Merchant configuration failed"));
        }
    }

    void doMerchInstInfoComm(SelectCallbackContext context) {
        try {
            // Allocate new MerchInstInfo object
            MerchInstInfo mii = new MerchInstInfo();

            // Load received parameters
            mii.load("", (Hashtable)context.getRequestParameters().getValueObject("mii"));

            // Process it
            mii.process();

            // Write response
            context.addResponseParameter("mii").setValueObject(mii.save(""));
        } catch (SelectException se) {
            // The error is recorded on the context and no mii parameter is added to the response.
            context.callbackFailed(new SelectException(se, "Error while processing Merchant Installation Information request."));
        } catch (IOException ioe) {
            context.callbackFailed(new SelectException(ioe, "IO during installation information callback"));
        }
    }
}
