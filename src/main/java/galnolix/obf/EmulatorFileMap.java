/*
 * A fixed table of file paths, each paired with a flag, filled once in the constructor.
 * RootDetector.buildDetectionReport walks it to sort paths that exist by keyword, and counts an
 * absent path as missing only when its flag is true.
 */
package galnolix.obf;

import java.util.HashMap;

public final class EmulatorFileMap extends HashMap<String, Boolean> {

    public EmulatorFileMap() {
        put("/system/lib/libc_malloc_debug_qemu.so", true);
        put("/sys/qemu_trace", true);
        put("/system/bin/qemu-props", true);
        put("/dev/socket/qemud", true);
        put("/dev/qemu_pipe", true);
        put("/proc/self/attr/prev", true);
        // With a false flag, the path is never reported as missing when absent, and it appears
        // only if it exists.
        put("/sys/fs/selinux/load", false);

        put("/sys/block/mmcblk0/device/cid", true);
        put("/sys/block/mmcblk0/device/type", true);

        put("/sys/bus/platform/drivers/dwmmc-rockchip", true);
        put("/sys/bus/platform/drivers/dwhdmi-rockchip", true);

        put("/sys/module/rknpu", true);
        put("/sys/module/rk_vcodec", true);

        put("/dev/memcg/system.slice/docker.service", true);
        put("/sys/bus/platform/drivers/restart-gpio", true);

        put("/sys/bus/platform/drivers/basic-mmio-gpio", true);
        put("/sys/module/efi_pstore", true);

        put("/data/adb/modules", false);
    }
}
