package com.ralvevio.allin;

/** The DeepSeek web app as a provider (protocol "deepseek-web"). */
final class DeepSeekWeb {
    /** The models a deepseek-web provider serves: the web app's chat and its reasoning mode. */
    static final String[] MODELS = {"deepseek-chat", "deepseek-reasoner"};

    private DeepSeekWeb() {}
}
