/*
 * Keeps one cached AccountInfo for the process, loading it from storage on first use, or creating
 * and saving a fresh one with a random device id. registerDevice sends that cached record to the
 * server through RemoteAccountManager and, when the result code is zero, stores the returned user
 * id and API key. getAccountInfo or save must run before registerDevice, because registration
 * reads the cache directly.
 */
package org.obdevik.datalogger.android.account;

import com.zaltador.android.core.storage.StorageManager;
import com.zaltador.android.core.util.AppManager;
import com.zaltador.android.logging.Log;

import java.io.IOException;
import java.util.UUID;

import org.obdevik.datalogger.android.model.AccountInfo;
import org.obdevik.datalogger.android.model.dto.RegistrationResponse;

public final class AccountManager {

    private static final String LOGTAG = AccountManager.class.getSimpleName();

    private static final boolean DEBUG = true;

    private static final String AccountInfoStoreName = "AccountInfo.ser";

    /**
     * Process-wide cache that stays null until getAccountInfo or save fills it.
     */
    private static AccountInfo _AccountInfo;

    /**
     * Writes to storage first, then replaces the cache so later reads return this same object.
     */
    static void save(AccountInfo accountInfo) {

        StorageManager.save(AccountInfoStoreName, accountInfo,
                AppManager.getDeviceUUID());

        _AccountInfo = accountInfo;

    }

    /**
     * Copies only email and phone number onto the cached object and writes nothing to storage; the
     * cache must already be filled, or this throws NullPointerException.
     */
    static void saveNewData(AccountInfo newData) {
        _AccountInfo.setEmail(newData.getEmail());
        _AccountInfo.setPhoneNumber(newData.getPhoneNumber());

    }

    public static AccountInfo getAccountInfo() {
        if (_AccountInfo == null) {
            // Load uses the same device UUID that save passes, so a record saved here can be read
            // back on the same device.
            _AccountInfo = (AccountInfo) StorageManager.load(
                    AccountInfoStoreName, AppManager.getDeviceUUID());
            if (_AccountInfo == null) {
                // A null load means the entry is absent or unreadable, so any leftover entry is
                // removed before a new one is created.
                StorageManager.delete(AccountInfoStoreName);
                _AccountInfo = new AccountInfo();
                // The new device id is random, not the value from AppManager.getDeviceUUID().
                _AccountInfo.setDeviceId(UUID.randomUUID().toString());
                _AccountInfo.setPhoneNumber(AppManager.getDevicePhoneNumber());

                StorageManager.save(AccountInfoStoreName, _AccountInfo,
                        AppManager.getDeviceUUID());
            }
        }

        return _AccountInfo;
    }

    public static RegistrationResponse registerDevice() throws IllegalAccessException, IOException {
    	if(_AccountInfo == null) {
    		throw new IllegalStateException("_AccountInfo == null");
    	}
    	
		RemoteAccountManager rm = new RemoteAccountManager();
        RegistrationResponse registrationResponse = rm.registerDevice(_AccountInfo);      
		// A null response or a nonzero code leaves the account unchanged, but the caller still
		// gets the response to inspect.
		if(registrationResponse != null && registrationResponse.getCode() == 0) {
			Log.d(LOGTAG, "userId="+registrationResponse.getUserId());
			Log.d(LOGTAG,  "apiKey received");
			
			_AccountInfo.setUserId(registrationResponse.getUserId());
			_AccountInfo.setApiKey(registrationResponse.getApiKey());
			
			// save both persists the record and keeps the cache pointing at it.
			save(_AccountInfo);
		}
      
        return registrationResponse;
    }

}
