/*
 * Immutable ADB message header holding the command word, two arguments and payload length, with
 * value equality and a hex debug string. It holds no payload; readers take len bytes from the
 * stream right after the header.
 */
package adb;

public final class MessageHeader {
    
    /**
     * 表示与上下文或系统相关的某个命令或状态值
     */
    public final int cmd;
    
    /**
     * 表示第一个参数或选项标志
     */
    public final int arg0;
    
    /**
     * 表示第二个参数或额外数据
     */
    public final int arg1;
    
    /**
     * 表示负载数据的长度（以字节为单位）
     */
    public final int len;

    public MessageHeader(int cmd, int arg0, int arg1, int len) {
        this.cmd = cmd;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.len = len;
    }

    /**
     * 判断两个 MessageHeader 对象是否相等
     */
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MessageHeader)) return false;
        MessageHeader o = (MessageHeader) other;
        if (this.cmd != o.cmd) return false;
        if (this.arg0 != o.arg0) return false;
        if (this.arg1 != o.arg1) return false;
        return this.len == o.len;
    }

    /**
     * 生成哈希值，通常用于将对象放入集合中
     */
    public final int hashCode() {
        // Multiply-by-31 chain over the four fields in equals order; int overflow simply wraps.
        return ((((cmd * 31) + arg0) * 31) + arg1) * 31 + len;
    }

    /**
     * 返回对象的字符串表示形式
     */
    public final String toString() {
        return "AdbHeader(cmd=0x" + Integer.toHexString(cmd) +
                " arg0=" + arg0 +
                " arg1=" + arg1 +
                " len=" + len + ")";
    }
}
