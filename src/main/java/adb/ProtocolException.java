package adb;

import java.io.IOException;

/**
 * ProtocolException - ADB 协议异常类
 * 用于表示与 ADB（Android Debug Bridge）协议交互时发生的协议错误或逻辑错误
 * 
 * 继承自 IOException，通常用于网络通信或流操作中出现的异常情况
 */
public final class ProtocolException extends IOException {

    /**
     * 主构造函数：创建一个包含错误消息的 ProtocolException 实例
     * 
     * @param message 异常描述信息
     */
    public ProtocolException(String message) {
        super(message);
    }

    /**
     * 次构造函数：附带一个不影响异常内容的类型参数
     */
    public ProtocolException(String message, int kind) {
        super(message);
    }
}
