/*
 * Bundles a user's name, pis, code, password, bars, rfid, admin flag and templates into one DTO
 * with a Lombok-generated builder and accessors.
 */
package com.tallezo.connect.model.dto;

import com.tallezo.abstractions.dto.BaseDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserDTO extends BaseDTO {

    private String name;
    private Long pis;
    private Long code;
    private String password;
    private String bars;
    private Long rfid;
    private boolean admin;
    /**
     * The list is named in the plural here, while StatusUsuarioREPDTO calls the same kind of list
     * template.
     */
    private List<String> templates;
}
