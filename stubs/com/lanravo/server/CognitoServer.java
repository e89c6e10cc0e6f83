/*
 * Stand-in for the AWS Cognito Identity and Cognito Sync services, which can't be had here. The
 * SDK's notification preferences (MyAccountFragment, LanravoModule) reach them through the served
 * AWS SDK over HTTPS at cognito-identity.<region>.amazonaws.com and cognito-sync.<region>.amazonaws.com,
 * which example/hosts points at this machine; the certificate is the one the build makes
 * (target/tls, from the pom). It serves Cognito Identity's GetCredentialsForIdentity for the
 * identities the game server's stand-in gave out, and Cognito Sync's ListRecords and UpdateRecords,
 * keeping each dataset's records with their sync counts in memory. Signatures are not checked.
 */
package com.lanravo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class CognitoServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern DATASET =
            Pattern.compile("^/identitypools/[^/]+/identities/([^/]+)/datasets/([^/]+)(/records)?$");

    private final GameServer gameServer;
    private final HttpsServer https;
    /** Each dataset by identity id and name. */
    private final Map<String, Dataset> datasets = new HashMap<>();

    private static class Dataset {
        long syncCount;
        final Map<String, JsonObject> records = new LinkedHashMap<>();
    }

    /** An error as the AWS services answer it. */
    private static class Refusal extends RuntimeException {
        final String type;

        Refusal(String type, String message) {
            super(message);
            this.type = type;
        }
    }

    /** Serves both services on the loopback port with the JVM's default key (javax.net.ssl.keyStore). */
    CognitoServer(GameServer gameServer, int port) throws IOException {
        this.gameServer = gameServer;
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        https.createContext("/", this::handle);
        https.start();
    }

    void stop() {
        https.stop(0);
    }

    /** The records of an identity's dataset (Key, Value, SyncCount, ...), a copy. */
    public synchronized JsonArray records(String identityId, String datasetName) {
        JsonArray list = new JsonArray();
        Dataset dataset = datasets.get(identityId + "/" + datasetName);
        if (dataset != null) {
            dataset.records.values().forEach(record -> list.add(record.deepCopy()));
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            answer = answer(exchange);
        } catch (Refusal r) {
            // Every refusal answers 400 in this stub, unlike Cognito Sync, which answers a
            // conflict with 409 and a missing resource with 404.
            status = 400;
            answer = new JsonObject();
            answer.addProperty("__type", r.type);
            answer.addProperty("message", r.getMessage());
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private synchronized JsonObject answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        JsonObject request = GameServer.jsonObject(GameServer.readAll(exchange.getRequestBody()));
        if (host.startsWith("cognito-identity.")) {
            if (!"AWSCognitoIdentityService.GetCredentialsForIdentity".equals(exchange.getRequestHeaders().getFirst("X-Amz-Target"))) {
                throw new Refusal("InvalidParameterException", "Unknown operation");
            }
            return credentials(request);
        }
        Matcher m = DATASET.matcher(exchange.getRequestURI().getPath());
        if (!host.startsWith("cognito-sync.") || !m.matches()) {
            throw new Refusal("ResourceNotFoundException", "No such resource");
        }
        String key = m.group(1) + "/" + m.group(2);
        if ("GET".equals(exchange.getRequestMethod()) && m.group(3) != null) {
            // MaxResults and NextToken are ignored: every record changed after lastSyncCount comes
            // back in one answer, unlike ListRecords, which pages its answer.
            return listRecords(datasets.get(key), GameServer.form(exchange.getRequestURI().getRawQuery()).get("lastSyncCount"));
        }
        if ("POST".equals(exchange.getRequestMethod()) && m.group(3) == null) {
            // The SyncSessionToken that UpdateRecords needs is not checked in this stub.
            return updateRecords(datasets.computeIfAbsent(key, k -> new Dataset()), m.group(1), request);
        }
        throw new Refusal("InvalidParameterException", "Unknown operation");
    }

    /** GetCredentialsForIdentity: short-lived credentials for an identity the game server gave out. */
    private JsonObject credentials(JsonObject request) {
        String identityId = request.get("IdentityId").getAsString();
        JsonElement token = request.has("Logins") ? request.getAsJsonObject("Logins").get("cognito-identity.amazonaws.com") : null;
        if (token == null || !gameServer.isCognitoLogin(identityId, token.getAsString())) {
            throw new Refusal("NotAuthorizedException", "Invalid login token");
        }
        JsonObject credentials = new JsonObject();
        credentials.addProperty("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").toUpperCase());
        credentials.addProperty("SecretKey", UUID.randomUUID().toString());
        credentials.addProperty("SessionToken", UUID.randomUUID().toString());
        credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
        JsonObject answer = new JsonObject();
        answer.addProperty("IdentityId", identityId);
        answer.add("Credentials", credentials);
        return answer;
    }

    /** ListRecords: the records changed after the client's last sync count. */
    private static JsonObject listRecords(Dataset dataset, String lastSyncCountParam) {
        long lastSyncCount = lastSyncCountParam == null ? 0 : Long.parseLong(lastSyncCountParam);
        JsonArray records = new JsonArray();
        if (dataset != null) {
            for (JsonObject record : dataset.records.values()) {
                if (record.get("SyncCount").getAsLong() > lastSyncCount) {
                    records.add(record);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("Records", records);
        answer.addProperty("Count", records.size());
        answer.addProperty("DatasetSyncCount", dataset == null ? 0 : dataset.syncCount);
        answer.add("MergedDatasetNames", new JsonArray());
        answer.addProperty("DatasetExists", dataset != null);
        answer.addProperty("DatasetDeletedAfterRequestedSyncCount", false);
        answer.addProperty("SyncSessionToken", UUID.randomUUID().toString());
        return answer;
    }

    /**
     * UpdateRecords: each patch names the sync count its record had when the client last synced;
     * a record changed since then is a conflict. The dataset's sync count rises by one, and each
     * patched record takes it.
     */
    private static JsonObject updateRecords(Dataset dataset, String identityId, JsonObject request) {
        JsonArray patches = request.getAsJsonArray("RecordPatches");
        for (JsonElement patch : patches) {
            JsonObject record = dataset.records.get(patch.getAsJsonObject().get("Key").getAsString());
            long current = record == null ? 0 : record.get("SyncCount").getAsLong();
            if (patch.getAsJsonObject().get("SyncCount").getAsLong() != current) {
                throw new Refusal("ResourceConflictException", "The record changed since the last sync");
            }
        }
        dataset.syncCount++;
        JsonArray updated = new JsonArray();
        for (JsonElement element : patches) {
            JsonObject patch = element.getAsJsonObject();
            JsonObject record = new JsonObject();
            record.add("Key", patch.get("Key"));
            if ("replace".equals(patch.get("Op").getAsString())) {
                record.add("Value", patch.get("Value"));
            }
            record.addProperty("SyncCount", dataset.syncCount);
            record.addProperty("LastModifiedDate", System.currentTimeMillis() / 1000);
            record.addProperty("LastModifiedBy", identityId);
            if (patch.has("DeviceLastModifiedDate")) {
                record.add("DeviceLastModifiedDate", patch.get("DeviceLastModifiedDate"));
            }
            dataset.records.put(patch.get("Key").getAsString(), record);
            updated.add(record);
        }
        JsonObject answer = new JsonObject();
        answer.add("Records", updated);
        return answer;
    }
}
