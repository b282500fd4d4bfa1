/*
 * Wraps a single list property, taskdata; the list is kept by reference, not copied, and stays
 * null until set.
 */
package cn.com.talrevex.thirdparty.dto.boc;

import java.io.Serializable;
import java.util.List;

/**
 * 中行任务查询的解密结果
 */
public class BocTaskInfoDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<BocTaskDto> taskdata;

    public List<BocTaskDto> getTaskdata() {
        return taskdata;
    }

    public void setTaskdata(List<BocTaskDto> taskdata) {
        this.taskdata = taskdata;
    }
}
