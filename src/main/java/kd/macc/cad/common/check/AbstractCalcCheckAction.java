/*
 * A single check step: execute hands off to the subclass's doExecute, which reads the shared
 * context. setContext must be called before execute, or getContext returns null inside doExecute.
 */
package kd.macc.cad.common.check;

/**
 * 合法性检查动作基类：持有整次检查共用的上下文，execute() 执行一次检查。
 * 检查项由 {@link CalcCheckHelper} 按配置反射创建并设置上下文后依次执行。
 */
public abstract class AbstractCalcCheckAction {

    /**
     * 整次检查共用的上下文（组织、账簿、期间、任务等），同一批检查动作共享同一个对象
     */
    private CalcCheckContext context;

    /**
     * 执行检查
     */
    public void execute() {
        doExecute();
    }

    /**
     * 检查的具体执行逻辑
     */
    protected abstract void doExecute();

    public CalcCheckContext getContext() {
        return context;
    }

    public void setContext(CalcCheckContext context) {
        this.context = context;
    }
}
