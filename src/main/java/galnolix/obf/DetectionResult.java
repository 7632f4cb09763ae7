/*
 * Collects detail and anomaly messages in insertion order and renders them as one bulleted text
 * report. Callers add strings through addDetail and addAnomaly, then call toReport, which only
 * reads the lists and can be called repeatedly. The realDevice flag starts true and is not read by
 * any method here.
 */
package galnolix.obf;

import java.util.ArrayList;

public final class DetectionResult {

    public boolean realDevice = true;
    /**
     * The lists are final but public and mutable; duplicates are kept, and a null message is
     * rendered as the text null.
     */
    public final ArrayList<String> anomalies = new ArrayList<>();
    public final ArrayList<String> infos = new ArrayList<>();

    /**
     * 添加检测异常信息。
     *
     * @param message 异常信息描述，必要参数。
     */
    public final void addAnomaly(String message) {
        anomalies.add(message);
    }

    /**
     * 添加检测详情信息。
     *
     * @param message 详情信息描述，必要参数。
     */
    public final void addDetail(String message) {
        infos.add(message);
    }

    /**
     * 构造检测结果的报告信息。
     *
     * @return 检测结果报告信息。
     */
    public final String toReport() {
        StringBuilder sb = new StringBuilder();
        // Each section is written only when its list has entries, so with nothing added toReport
        // returns an empty string.
        if (!infos.isEmpty()) {
            String detailText;
            if (infos.isEmpty()) {
                detailText = "无详细信息";
            } else {
                StringBuilder builder = new StringBuilder();
                for (String part : infos) {
                    StringUtils.appendParts(builder, "• ", part, "\n");
                }
                detailText = builder.toString();
            }
            // The detail section ends with an extra blank line; infos [a] and anomalies [b] give
            // 检测信息：\n• a\n\n异常信息：\n• b\n.
            sb.append("检测信息：\n").append(detailText).append("\n");
        }
        if (!anomalies.isEmpty()) {
            String anomalyText;
            if (anomalies.isEmpty()) {
                anomalyText = "未检测到异常";
            } else {
                StringBuilder builder = new StringBuilder();
                for (String part : anomalies) {
                    StringUtils.appendParts(builder, "• ", part, "\n");
                }
                anomalyText = builder.toString();
            }
            sb.append("异常信息：\n").append(anomalyText);
        }

        return sb.toString();
    }
}
