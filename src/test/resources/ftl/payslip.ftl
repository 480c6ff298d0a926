<#list items as item>${item.name}=${item.amount};</#list>total=${total}
