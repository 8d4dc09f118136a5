package com.syrovia.bitmatrix;

import com.alibaba.fastjson.TypeReference;
import com.syrovia.common.Notifier;

final class LogSettingsType extends TypeReference<Notifier.LogSettings> {
}
