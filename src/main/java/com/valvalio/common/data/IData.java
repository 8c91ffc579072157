package com.valvalio.common.data;

import java.util.Map;

/**
 * 消息数据，字段名到值的映射。
 */
public interface IData extends Map<String, Object> {
}
