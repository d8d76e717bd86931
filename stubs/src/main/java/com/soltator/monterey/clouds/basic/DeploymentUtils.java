package com.soltator.monterey.clouds.basic;

import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.util.web.client.CredentialsConfig;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the host platform's DeploymentUtils: the web configuration files that a management node is given.
 */
public class DeploymentUtils {

    private static final String ADMIN_ROLE = "admin";

    /**
     * The first web user with the admin role, or null when there is none.
     */
    public static CredentialsConfig findWebApiAdminCredential(List<UserCredentialsConfig> webUsers) {
        if (webUsers != null) {
            for (UserCredentialsConfig user : webUsers) {
                if (user.getRoles().contains(ADMIN_ROLE)) return new CredentialsConfig(user.getUsername(), user.getPassword());
            }
        }
        return null;
    }

    public static File toWebConfFile(WebConfig web) throws IOException {
        return writeTempFile("web", web.toConfLines());
    }

    /**
     * One line a user, "name=sha256-of-password:role,role"; null when there is no user to write.
     */
    public static File toEncryptedWebUsersConfFile(Collection<UserCredentialsConfig> webUsers) throws IOException {
        if (webUsers == null || webUsers.isEmpty()) return null;
        List<String> lines = new ArrayList<String>();
        for (UserCredentialsConfig user : webUsers) {
            lines.add(user.getUsername()+"="+sha256(user.getPassword())+":"+String.join(",", user.getRoles()));
        }
        return writeTempFile("web-users", lines);
    }

    public static File toValidLoggingFileOrNull(File loggingFile) {
        return (loggingFile != null && loggingFile.isFile() && loggingFile.canRead()) ? loggingFile : null;
    }

    private static File writeTempFile(String prefix, List<String> lines) throws IOException {
        File result = File.createTempFile(prefix, ".conf");
        result.deleteOnExit();
        Files.write(result.toPath(), lines, StandardCharsets.UTF_8);
        return result;
    }

    private static String sha256(String text) {
        try {
            StringBuilder result = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
