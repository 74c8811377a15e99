/*
 * Builds the URL for a json_login request that needs no session and expects a JSON reply. The
 * constructor gathers app, language and database-version fields, encrypted device ids, system and
 * telephony info, and an MD5 signature. It then adds the stored credential when a non-empty
 * credential file exists. hasCredentialFile repeats that same file check for callers.
 */
package com.jalvedex.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class JsonLoginQuery extends ConnectionRequest {

	public JsonLoginQuery() {
		requireSession = false;
		jsonResponse = true;

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("api_version", 178);
		params.put("model", 6);
		params.put("device", JsonApi.encrypt(NetworkUtil.ANDROID_ID));
		params.put("device2", JsonApi.encrypt(NetworkUtil.SECONDARY_DEVICE_ID));
		params.put("app_id", PapayaConfig.packageName);
		params.put("api_key", SocialManager.getInstance().getApiKey());
        params.put("db_version", PageStore.getInstance().getVersion());
		params.put("lang", PapayaConfig.language);

        // The signature joins both device ids, the API key and a fixed suffix with underscores
        // before hashing, so it changes when any of those values changes.
        String sig = StringUtils.format("%s_%s_%s_%s", NetworkUtil.ANDROID_ID, NetworkUtil.SECONDARY_DEVICE_ID, SocialManager.getInstance().getApiKey(), "SIGNATURE_SALT_PLACEHOLDER");
        params.put("sig", ImageUtils.md5(sig));
        params.put("__s", JsonApi.encrypt(NetworkUtil.getSystemInfo(null, AppFacade.getApplicationContext()).toString()));
        params.put("__t", JsonApi.encrypt(NetworkUtil.getTelephonyInfo(null, AppFacade.getApplicationContext()).toString()));

        params.put("source", GameConfig.sourceName);

        File credentialFile = new File(AppFacade.getApplicationContext().getFilesDir(), AppInfo.CREDENTIAL_FILE_NAME);
        // A missing or zero-length file, or one whose text comes back empty, leaves both
        // __credential and __sig out of the request.
        if (credentialFile.exists() && credentialFile.length() > 0) {
            String encrypted = StringUtils.utf8String(ImageUtils.dataFromFile(credentialFile), null);
            if (StringUtils.isNotEmpty(encrypted)) {
                params.put("__credential", encrypted);
                params.put("__sig", ImageUtils.md5(encrypted + SocialManager.getInstance().getApiKey()));
            }
        }

        String content = JsonApi.compositeUrl("json_login", params);
        url = JsonApi.createURL(content);
	}

    public static boolean hasCredentialFile() {
        File credentialFile = new File(AppFacade.getApplicationContext().getFilesDir(), AppInfo.CREDENTIAL_FILE_NAME);
        return credentialFile.exists() && credentialFile.length() > 0;
    }
}
