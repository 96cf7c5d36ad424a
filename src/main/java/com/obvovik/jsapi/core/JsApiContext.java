package com.obvovik.jsapi.core;

import com.obvovik.jsapi.config.AppConfig;

/**
 * The web layer's settings under the name some screens use: init(), current and
 * browserActivityClass are those of {@link AppConfig}.
 */
public class JsApiContext extends AppConfig {
}
