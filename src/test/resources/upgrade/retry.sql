-- Upgrade: the design of an entity whose initialisation failed is now readable
UPDATE t_meta_entitydesign SET fdata = '{"rootEntity":{"key":"bad_entity"},"bizappId":"APP2","permissionControlType":{"controlFunction":true,"dataDimensionField":"org","dataAssistDimensionField":"dept"}}' WHERE fnumber = 'bad_entity';
