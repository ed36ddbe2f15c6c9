/*
 * Read-only holder of the account id, channel and debug flag used to initialise statistics, built
 * through the nested Builder and handed to KStatAgent.init.
 */
package cn.norvavio.moffice.common.statistics;

/**
 * kstat 初始化参数
 */
public class InitAppParams {

    private String accountId;
    private String channel;

    private boolean debugMode;//是否debug模式

    /**
     * Protected so instances come from the Builder or a subclass; values are stored as given with
     * no checks, so a null account id or channel passes through.
     */
    protected InitAppParams(String accountId, String channel, boolean debugMode) {
        this.accountId = accountId;
        this.channel = channel;
        this.debugMode = debugMode;
    }

    public static InitAppParams.Builder newBuilder() {
        return new InitAppParams.Builder();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getChannel() {
        return channel;
    }


    public boolean isDebugMode() {
        return debugMode;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("InitAppParams( channel :").append(channel);
        stringBuilder.append(" debugMode: ").append(debugMode);
        return stringBuilder.toString();
    }

    public static class Builder {

        private String accountId;
        private String channel;

        /**
         * Debug mode is off unless setDebugMode is called; the string fields stay null if never
         * set.
         */
        private boolean debugMode = false;

        public Builder() {
        }

        public InitAppParams.Builder setAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public InitAppParams.Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        /**
         * 是否开启调试模式
         */
        public InitAppParams.Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }


        public InitAppParams build() {
            return new InitAppParams(accountId, channel, debugMode);
        }

    }

}
